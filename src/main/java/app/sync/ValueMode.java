package app.sync;

/**
 * How a multiple-choice option group adds up its value; MenuParser maps the layout's ValueMode
 * 0 to 3 onto these in this order.
 */
public enum ValueMode {
    SelectedValue,
    HighestValue,
    SumAllQuantities,
    SumHighestValueByQuantity,
}
