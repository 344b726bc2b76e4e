/*
 * Five stage constants with no data or behaviour of their own.
 */
package app.screen;

public enum ScreenStage
{
    INIT,
    DEFAULT_SCREEN,
    NEW_ITEM,
    SHOPPING_LIST,
    PAYMENT
}
