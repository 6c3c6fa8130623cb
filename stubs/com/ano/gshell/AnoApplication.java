// Stand-in for the app-protection shell's Application (com.ano.gshell.AnoApplication) that
// FFApplication extends: a plain Application, as nothing of the shell is supplied.
package com.ano.gshell;

import android.app.Application;

public class AnoApplication extends Application {
}
