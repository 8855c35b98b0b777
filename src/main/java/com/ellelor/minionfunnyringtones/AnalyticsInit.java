package com.ellelor.minionfunnyringtones;

/**
 * Stand-in for the analytics start-up: no analytics service exists here, so init() does nothing.
 */
public class AnalyticsInit
{
   public static void init()
   {
   }
}
