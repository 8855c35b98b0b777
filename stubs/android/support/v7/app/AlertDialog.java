// Stand-in for android.support.v7.app.AlertDialog (appcompat-v7): only its Builder, with the obfuscated
// members the soundboards call, handed on to the framework android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
  public static class Builder {
    private final android.app.AlertDialog.Builder builder;

    public Builder(Context context) {
      builder = new android.app.AlertDialog.Builder(context);
    }

    public Builder b(String message) {
      builder.setMessage(message);
      return this;
    }

    public Builder a(DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(android.R.string.ok, listener);
      return this;
    }

    public Builder b(DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(android.R.string.cancel, listener);
      return this;
    }

    public Builder a() {
      builder.setCancelable(true);
      return this;
    }

    public Builder a(View view) {
      builder.setView(view);
      return this;
    }

    public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      builder.setOnCancelListener(listener);
      return this;
    }

    public android.app.AlertDialog b() {
      return builder.create();
    }
  }
}
