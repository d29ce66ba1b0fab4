/*
 * Holds one DialogReturn callback that receives a dialog's boolean result; setListener replaces
 * any earlier one.
 */
package library;

public class MyDialogListener {

    public interface DialogReturn {
        void onDialogCompleted(boolean result);
    }


    DialogReturn dialogReturn;

    public void setListener(DialogReturn listener) {
        this.dialogReturn = listener;
    }

    public DialogReturn getDialogListener() {
        return dialogReturn;
    }

}
