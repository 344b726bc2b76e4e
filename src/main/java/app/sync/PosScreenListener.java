/*
 * Callback contract reporting that a screen flow finished or produced a SaleTicket.
 */
package app.sync;

public interface PosScreenListener {
    void onFinished();

    void onResponse(SaleTicket transaction);
}
