package br.com.talrezo.pgweblib.entidades;

import android.graphics.Bitmap;

/**
 * The setters never check that the bitmaps agree with receipts. For example, CARDHOLDER with a
 * merchant bitmap set is accepted. Each getter returns null until its setter runs.
 */
public class GraphicReceipts {

	private Receipts receipts;
	private Bitmap cardholderReceipt;
	private Bitmap merchantReceipt;

	/**
	 * Obtém configuração para impressão do comprovante definida na transação.
	 * @return tipo de recibos emitidos
	 */
	public Receipts getReceipts() {
		return receipts;
	}

	/**
	 * Obtém comprovante gráfico para cliente
	 * @return {@link Bitmap} imagem contendo comprovante do cliente, <b>null</b> se não for emitido
	 */
	public Bitmap getCardholderReceipt() {
		return cardholderReceipt;
	}

	/**
	 * Obtém comprovante gráfico para lojista
	 * @return {@link Bitmap} imagem contendo comprovante do lojista, <b>null</b> se não for emitido
     */
	public Bitmap getMerchantReceipt() {
		return merchantReceipt;
	}

	/**
	 * Atribui tipo de recibos emitidos
	 */
	public void setReceipts(Receipts receipts) {
		this.receipts = receipts;
	}

	/**
	 * Atribui recibo do cliente
	 */
	public void setCardholderReceipt(Bitmap cardholderReceipt) {
		this.cardholderReceipt = cardholderReceipt;
	}

	/**
	 * Atribui recibo do lojista
	 */
	public void setMerchantReceipt(Bitmap merchantReceipt) {
		this.merchantReceipt = merchantReceipt;
	}

	/**
	 * Declaration order fixes the ordinal() values from 0 to 3. Reordering the constants changes
	 * them.
	 */
	public enum Receipts {

		NONE,
		MERCHANT,
		CARDHOLDER,
		MERCHANT_AND_CARDHOLDER

	}

}
