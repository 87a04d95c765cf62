/*
 * Stand-in for the support library's AlertDialog.Builder under its shortened member names. Field a
 * holds the dialog's parameters; a() builds the framework's AlertDialog from them.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Params {
        /** The context. */
        public final Context a;
        /** The title. */
        public CharSequence f;
        /** The negative button's text and listener. */
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
        View view;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;

        public Builder(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Sets the content view. */
        public Builder a(View view) {
            a.view = view;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public Dialog a() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setPositiveButton(android.R.string.ok, a.positiveListener)
                    .setOnCancelListener(a.cancelListener);
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
