package com.ellelor.minionfunnyringtones;

/** How the player service plays sounds; the soundboards only know STREAM. */
public enum PlayerType {
  STREAM
}
