/*
 * Holds a MaterialDialog builder that subclasses configure, plus the dialog last shown from it, so
 * isShowing and dismiss act on that shown instance.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class CustomDialog {
    protected Context context;

    protected MaterialDialog.Builder materialDialog;
    protected MaterialDialog dialog;

    public CustomDialog(Context context) {
        this.context = context;
        this.materialDialog = new MaterialDialog.Builder(context);
    }

    public MaterialDialog.Builder setTitle(String title){
        this.materialDialog.title(title);
        return this.materialDialog;
    }

    /**
     * Builds without storing the result, so isShowing and dismiss do not track a dialog made here.
     */
    public MaterialDialog build(){
        return this.materialDialog.build();
    }

    public MaterialDialog show(){
        this.dialog = this.materialDialog.show();
        return this.dialog;
    }

    /**
     * Before any show the dialog is null, so this reports false.
     */
    public boolean isShowing(){
        if(this.dialog != null) {
            return this.dialog.isShowing();
        }else{
            return false;
        }
    }

    public void dismiss(){
        if(isShowing()){
            this.dialog.dismiss();
        }
    }
}
