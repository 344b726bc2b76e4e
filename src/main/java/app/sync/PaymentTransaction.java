package app.sync;

import java.util.ArrayList;
import java.util.Date;

/**
 * Transação de pagamento processada pelo TEF.
 */
public class PaymentTransaction {

	/**
	 * identificador da transação
	 */
	private int transactionId;

	/**
	 * nome do terminal
	 */
	private String terminalCode;

	/**
	 * nome do operador
	 */
	private String operatorCode;

	/**
	 * valor final menos valores de acréscimo e desconto
	 */
	private double amount;

	/**
	 * valor da gorjeta
	 */
	private double tip;

	/**
	 * valor total da transação ( acréscimo ou desconto)
	 */
	private double total;

	/**
	 * operação efetuada
	 */
	private int transactionType;

	/**
	 * número sequencial da transação
	 */
	private int sequence;

	/**
	 * número do lote
	 */
	private int batch;

	/**
	 * meio de pagamento; cartão, cheque, crédito,...
	 */
	private int paymentMethod;

	/**
	 * bandeira: Visa,Mastercard,...
	 */
	private int cardType;

	/**
	 * forma de entrada do cartão; magnético,chip,...
	 */
	private int entryMode;

	/**
	 * tipo de conta: normal, crédito,...
	 */
	private int accountType;

	/**
	 * número de parcelas
	 */
	private int installments;

	/**
	 * nome do estabelecimento
	 */
	private String merchantName;

	/**
	 * valor da tarifa de pagamento
	 */
	private double fee;

	/**
	 * valor do acréscimo aplicado à transação
	 */
	private double surcharge;

	/**
	 * valor do desconto aplicado à transação
	 */
	private double discount;

	/**
	 * valor de saque com o pagamento [cashback]
	 */
	private double cashbackAmount;

	/**
	 * identifica se a transação foi autorizada
	 */
	private boolean approved;

	/**
	 * status dado pelo TEF
	 */
	private int status;

	/**
	 * resultado do processamento da autorização
	 */
	private int resultCode;

	/**
	 * código de resposta da comunicação
	 */
	private int responseCode;

	/**
	 * valor da taxa de serviço
	 */
	private double serviceFee;

	/**
	 * valor em dinheiro que o cliente forneceu
	 */
	private double cashAmount;

	/**
	 * data/hora da transação
	 */
	private Date createdAt;

	/**
	 * número de identificação da transação
	 */
	private int receiptNumber;

	/**
	 * número sequencial no lote
	 */
	private int sequenceNumberInBatch;

	/**
	 * nome do portador do cartão
	 */
	private String cardHolder;

	/**
	 * tamanho do PIN informado
	 */
	private int pinLength;

	/**
	 * saldo do cartão
	 */
	private double balance;

	/**
	 * número sequencial de tentativas de pagamento
	 */
	private int retries;

	/**
	 * lista de atributos do recibo e telefones
	 */
	private ArrayList<ProductComposition> discounts;

	/**
	 * lista de parcelamento
	 */
	private ArrayList<Limit> items;

	/**
	 * lista de taxas aplicadas ou não sobre o valor (vl. original-efetivado)
	 */
	private ArrayList<TaxApplied> taxes;

	/**
	 * lista dos atributos extras da transação
	 */
	private ArrayList<ProductPrinter> extras;

	/**
	 * imagem da assinatura
	 */
	private byte[] signature;

	/**
	 * quantidade de casas decimais
	 */
	private int decimals;

	/**
	 * data/hora de finalização
	 */
	private Date completedAt;

	/**
	 * descrição da mensagem
	 */
	private String description;

	/**
	 * número sequencial
	 */
	private int sequenceNumber;

	/**
	 * recibo da transação
	 */
	private String receipt;

	/**
	 * identifica erro de transação
	 */
	private boolean hasError;


	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller show up in this
	 * object. The same holds for the other list getters and for getSignature.
	 */
	public ArrayList<ProductPrinter> getExtras() {
		return extras;
	}

	/**
	 * retorna a lista de taxas aplicadas ou não sobre o valor (vl. original-efetivado)
	 */
	public ArrayList<TaxApplied> getTaxes() {
		return taxes;
	}

	/**
	 * retorna o valor da gorjeta inserido no pagamento
	 */
	public double getTip() {
		return tip;
	}

	/**
	 * retorna o valor do pagamento
	 */
	public double getAmount() {
		return amount;
	}

	/**
	 * retorna o número sequencial
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * retorna a quantidade de casas decimais
	 */
	public int getDecimals() {
		return decimals;
	}

	/**
	 * retorna o nome do cliente impresso no cartão
	 */
	public String getCardHolder() {
		return cardHolder;
	}

	/**
	 * retorna o valor em dinheiro que o cliente forneceu ao pagar
	 */
	public double getCashAmount() {
		return cashAmount;
	}

	/**
	 * retorna se a transação foi autorizada
	 */
	public boolean isApproved() {
		// approved is set only in the constructor, and no setter changes it.
		return approved;
	}

	/**
	 * atribui o recibo da transação
	 */
	public void setReceipt(String receipt) {
		// setReceipt and setTip are the only setters; every other value is fixed once the object
		// is built.
		this.receipt = receipt;
	}

	/**
	 * atribui o valor da gorjeta inserido no pagamento
	 */
	public void setTip(double tip) {
		this.tip = tip;
	}

	/**
	 * retorna a operação efetuada
	 */
	public int getTransactionType() {
		return transactionType;
	}

	/**
	 * retorna a descrição da mensagem como complemento do código
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * retorna o resultado do processamento da autorização
	 */
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * retorna a bandeira: Visa, Mastercard, ...
	 */
	public int getCardType() {
		return cardType;
	}

	/**
	 * retorna o número de parcelas
	 */
	public int getInstallments() {
		return installments;
	}

	/**
	 * retorna o número de identificação da transação
	 */
	public int getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * retorna a forma de entrada do cartão: magnético, chip, ...
	 */
	public int getEntryMode() {
		return entryMode;
	}

	/**
	 * retorna o número de série da transação
	 */
	public int getBatchNumber() {
		// batchNumber and batch are separate fields, filled from separate constructor arguments.
		return batchNumber;
	}

	/**
	 * número de série da transação
	 */
	private int batchNumber;

	/**
	 * retorna o valor do saque com o pagamento [cashback]
	 */
	public double getCashbackAmount() {
		return cashbackAmount;
	}

	/**
	 * retorna o nome do terminal
	 */
	public String getTerminalCode() {
		return terminalCode;
	}

	/**
	 * retorna o número do lote
	 */
	public int getBatch() {
		return batch;
	}

	/**
	 * retorna o nome do operador
	 */
	public String getOperatorCode() {
		return operatorCode;
	}

	/**
	 * retorna o meio de pagamento; cartão, cheque, crédito, ...
	 */
	public int getPaymentMethod() {
		return paymentMethod;
	}

	/**
	 * retorna o tipo de conta: normal, crédito, ...
	 */
	public int getAccountType() {
		return accountType;
	}

	/**
	 * retorna o tamanho do PIN informado
	 */
	public int getPinLength() {
		return pinLength;
	}

	/**
	 * retorna o número sequencial no lote
	 */
	public int getSequence() {
		return sequenceNumberInBatch;
	}

	/**
	 * retorna o identificador da transação
	 */
	public int getTransactionId() {
		return transactionId;
	}

	/**
	 * retorna a imagem da assinatura
	 */
	public byte[] getSignature() {
		// Returns the array itself, which is null when none was given.
		return signature;
	}

	/**
	 * retorna o valor total da transação (acréscimo ou desconto)
	 */
	public double getTotal() {
		return total;
	}

	/**
	 * retorna o status dado pelo TEF
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * retorna o nome do estabelecimento
	 */
	public String getMerchantName() {
		return merchantName;
	}

	/**
	 * retorna o recibo da transação
	 */
	public String getReceipt() {
		return receipt;
	}

	/**
	 * retorna o valor da tarifa de pagamento
	 */
	public double getFee() {
		return fee;
	}

	/**
	 * retorna a lista de atributos do recibo e telefones
	 */
	public ArrayList<ProductComposition> getReceipts() {
		return discounts;
	}

	/**
	 * monta o menu de autorização do TEF
	 * 
	 * @param menuItems lista de opções do menu
	 * @return retorna o objeto contendo o menu incluído
	 */
	public SaleTicket authorize(ArrayList<StringFlag> menuItems) {
		// A new MenuParser is built on every call, using merchantName, operatorCode and amount.
		MenuParser menuParser = new MenuParser();
		SaleTicket request = menuParser.parseMenu(merchantName, operatorCode, amount, menuItems);
		// hasError is overwritten on every call, so it reflects only the latest menu parsed.
		hasError = menuParser.hasError();
		return request;
	}

	/**
	 * retorna o plano de parcelamento proposto
	 */
	public ArrayList<Limit> getItems() {
		return items;
	}

	/**
	 * instancia um objeto dos resultados de uma operação com o tef
	 */
	public PaymentTransaction(int transactionId, String terminalCode, String operatorCode, int decimals,
			String description, int status, double amount, double tip, double total, String merchantName,
			double surcharge, double discount, int installments, int cardType, int entryMode, int sequence,
			int batchNumber, int receiptNumber, int paymentMethod, int responseCode, String cardHolder,
			double cashAmount, int pinLength, int sequenceNumberInBatch, int accountType, boolean approved, double fee,
			String receipt, int resultCode, byte[] signature, Date createdAt, double cashbackAmount, double serviceFee,
			int transactionType, int retries, int batch, double balance, int sequenceNumber, Date completedAt,
			ArrayList<Limit> items, ArrayList<ProductComposition> discounts, ArrayList<TaxApplied> taxes,
			ArrayList<ProductPrinter> extras) {
		// Arguments are positional and many share a type (int or double). Their order differs from
		// the field order, so swapping two of them still compiles and stores the values in the
		// wrong fields. Lists and the signature array are kept by reference.
		this.transactionId = transactionId;
		this.terminalCode = terminalCode;
		this.operatorCode = operatorCode;
		// decimals gives the number of decimal places for the amounts; the doubles themselves are
		// not rounded here.
		this.decimals = decimals;
		this.description = description;
		this.status = status;
		// amount, tip and total are stored as given; no sum between them is checked or computed
		// here.
		this.amount = amount;
		this.tip = tip;
		this.total = total;
		this.merchantName = merchantName;
		this.surcharge = surcharge;
		this.discount = discount;
		this.installments = installments;
		this.cardType = cardType;
		this.entryMode = entryMode;
		this.sequence = sequence;
		this.batchNumber = batchNumber;
		this.receiptNumber = receiptNumber;
		this.paymentMethod = paymentMethod;
		this.responseCode = responseCode;
		this.cardHolder = cardHolder;
		this.cashAmount = cashAmount;
		this.pinLength = pinLength;
		this.sequenceNumberInBatch = sequenceNumberInBatch;
		this.accountType = accountType;
		this.approved = approved;
		this.fee = fee;
		this.receipt = receipt;
		this.resultCode = resultCode;
		this.signature = signature;
		this.createdAt = createdAt;
		this.cashbackAmount = cashbackAmount;
		this.serviceFee = serviceFee;
		this.transactionType = transactionType;
		this.retries = retries;
		this.batch = batch;
		this.balance = balance;
		this.sequenceNumber = sequenceNumber;
		this.completedAt = completedAt;
		this.items = items;
		this.discounts = discounts;
		this.taxes = taxes;
		this.extras = extras;
	}

	public int getGroupId() {
		return sequenceNumberInBatch;
	}
}
