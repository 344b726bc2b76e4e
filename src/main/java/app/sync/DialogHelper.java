package app.sync;

public class DialogHelper {

    public static void showMessage(String title, String message, int icon) {}
}
