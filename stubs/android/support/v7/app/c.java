/*
 * Stand-in for the shrunk alert dialog class (c) and its builder (c.a) that the app calls and no
 * served library holds. It keeps the members the app uses and hands the work on to the platform's
 * android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
   /**
    * The dialog's parameters: a the context, f the title, l the negative button's text, n its
    * listener.
    */
   public static class Params
   {
      public final Context a;
      public CharSequence f;
      public CharSequence l;
      public DialogInterface.OnClickListener n;

      CharSequence message;
      View view;
      CharSequence positiveText;
      DialogInterface.OnClickListener positiveListener;
      DialogInterface.OnCancelListener cancelListener;

      Params(Context context)
      {
         a = context;
      }
   }

   public static class a
   {
      public final Params a;

      public a(Context context)
      {
         a = new Params(context);
      }

      /** Sets the dialog's view. */
      public a a(View view)
      {
         a.view = view;
         return this;
      }

      /** Sets the message. */
      public a b(CharSequence message)
      {
         a.message = message;
         return this;
      }

      /** Sets the positive button, with the platform's OK text. */
      public a a(DialogInterface.OnClickListener listener)
      {
         a.positiveText = a.a.getText(android.R.string.ok);
         a.positiveListener = listener;
         return this;
      }

      public a a(DialogInterface.OnCancelListener listener)
      {
         a.cancelListener = listener;
         return this;
      }

      /** Creates the dialog. */
      public AlertDialog a()
      {
         AlertDialog.Builder builder = new AlertDialog.Builder(a.a);

         if (a.f != null)
            builder.setTitle(a.f);
         if (a.message != null)
            builder.setMessage(a.message);
         if (a.view != null)
            builder.setView(a.view);
         if (a.positiveText != null)
            builder.setPositiveButton(a.positiveText, a.positiveListener);
         if (a.l != null)
            builder.setNegativeButton(a.l, a.n);
         if (a.cancelListener != null)
            builder.setOnCancelListener(a.cancelListener);

         return builder.create();
      }
   }
}
