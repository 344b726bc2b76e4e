package app.pos.ui;

/**
 * The products page beside the sale page in the swipe layouts: the products screen, whose items go
 * into the same sale, which the sale page shows again when it becomes visible.
 */
public class ActionDialogFragment extends PosDialogFragment {
}
