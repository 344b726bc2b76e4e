/*
 * Shows the enabled orders from PosSession as a grid. A tap opens the tapped order through
 * OrderOperations and turns the enclosing ViewPager one page forward. showOrders rebuilds the
 * whole list from the session. It runs when the view is created and again whenever the pager
 * reports the page visible, so changes made on other pages appear on return. gvOrders is only set
 * in onCreateView, which is why setUserVisibleHint checks it: the pager can send a hint before the
 * view exists.
 */
package app.pos.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.grid.ProductGridAdapter;
import app.grid.ProductItem;
import app.sync.OpenComanda;
import app.sync.OrderOperations;
import app.sync.PosConstants.ActivationState;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.ReceiptData;
import br.com.torvelio.pdvdroid.R;

/**
 * The orders page of the swipe layouts: the enabled orders as a grid, as the sale screen's orders
 * dialog shows them. A tap opens the order for the sale and turns to the sale page after this one,
 * which shows it when it becomes visible.
 */
public class OrdersFragment extends Fragment {

    private GridView gvOrders;
    /**
     * Stays null when the container is not a ViewPager; a tap then still opens the order but turns
     * no page.
     */
    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);
        if (container instanceof ViewPager) {
            pager = (ViewPager) container;
        }
        gvOrders = view.findViewById(R.id.gvOrders);
        gvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ProductItem item = (ProductItem) parent.getItemAtPosition(position);
                // item.getIndex() is the order id, since showOrders builds each item from
                // getIdPosOrder. A null result leaves the current listener in place, but the page
                // still turns below.
                OpenComanda order = OrderOperations.getInstance(getContext()).openComanda(item.getIndex());
                if (order != null) {
                    OrderOperations.getInstance(getContext()).setListener(order);
                }
                if (pager != null) {
                    // Moves to the following page, e.g. from page 1 to page 2, where the sale
                    // shows the order just opened.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
        showOrders();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && gvOrders != null) {
            showOrders();
        }
    }

    private void showOrders() {
        ReceiptData settings = PosSession.getInstance(requireContext()).getSettings();
        gvOrders.setColumnWidth(settings.getLayout().getButtonOrderWidth());
        ArrayList<ProductItem> items = new ArrayList<>();
        // Each order becomes an item whose four flags are true only when its status code equals
        // CLOSED, FINISHED, LOCKED or DELIVERY respectively.
        for (PosOrder order : PosSession.getInstance(requireContext()).getVisibleItems(ActivationState.ENABLED.getCode())) {
            byte[] image = order.getImage();
            // A null or zero-length image falls back to the no_image drawable; decodeByteArray
            // returns null for bytes it cannot decode.
            Bitmap bitmap = image != null && image.length > 0
                    ? BitmapFactory.decodeByteArray(image, 0, image.length)
                    : BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
            items.add(new ProductItem(order.getIdPosOrder(), order.getAlternateCode(), bitmap,
                    order.getOrderStatus() == ActivationState.CLOSED.getCode(),
                    order.getOrderStatus() == ActivationState.FINISHED.getCode(),
                    order.getOrderStatus() == ActivationState.LOCKED.getCode(),
                    order.getOrderStatus() == ActivationState.DELIVERY.getCode()));
        }
        // A new adapter is set on each call, so the previous items are replaced rather than
        // updated.
        gvOrders.setAdapter(new ProductGridAdapter(requireContext(), items, settings));
    }
}
