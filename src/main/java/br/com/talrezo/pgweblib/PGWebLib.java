package br.com.talrezo.pgweblib;

import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GraphicReceipts;
import br.com.talrezo.pgweblib.entidades.MerchantInfo;
import br.com.talrezo.pgweblib.entidades.Operation;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TestKeyInput;
import br.com.talrezo.pgweblib.entidades.TransactionListener;

import java.util.Map;

public interface PGWebLib {

	/**
	 * Inicializa biblioteca
	 */
	void init();
	
	/**
	 * Inicializa biblioteca com ouvinte de eventos de cartão
	 * @param listener ouvinte de eventos de cartão
	 */
	void init(CardEventListener listener);

	/**
	 * Adiciona <b>parâmetros específicos</b> para cada <b>TAG</b> informada, de acordo com a lista abaixo.
	 * <br><br><b>Identificador | TAG | Descrição</b><br>
	 * 81 | 8100 | Mensagem a ser apresentada caso Autorização online tenha sido negada;<br>
	 * D2 | D200 | Código de retorno ISO;<br>
	 * D2 | D201 | Mensagem de retorno ISO;<br>
	 * D3 | D300 | Tradução do Código de retorno ISO;<br>
	 * D7 | D721 | ID EC correios<br>
	 * D7 | D722 | Senha EC correios<br>
	 * D7 | D7D2 | Bin a ser validado<br>
	 * D7 | D7D3 | Mensagem Informativa F1=Salva Venda<br>
	 * D7 | D7D4 | Mensagem Informativa F2=Recupera Venda<br>
	 * D7 | D7D5 | Mensagem Informativa F3=Incham<br>
	 * D7 | D7D6 | Mensagem Informativa F4=Confirma Telefone<br>
	 * D8 | D805 | Tempo de internação da transação em segundos<br>
	 * D8 | D807 | Timeout - tempo de aguardo para re-apresentação do cartão<br>
	 * @param parameters parâmetros específicos por TAG
	 * @return {@link java.lang.Integer} devolução dos métodos<br>
	 * 0 sucesso transação;<br>
	 * -1 erro recuperado;<br>
	 * -2 erro irrecuperável;<br>
	 */
	int addParameters(Map<Short, String> parameters);
	
	/**
	 * Inicia execução de nova transação
	 * <p><h3>Tipos de operação:</h3>
	 *  0 - Venda<br>
	 *  1 - Estorno<br>
	 *  2 - Cancelamento<br>
	 *  3 - Administrativa<br>
	 *  4 - Consulta<br>
	 *  5 - Abertura de Loja<br>
	 *  6 - Fechamento de Loja<br>
	 *  7 - Atualiza chave<br>
	 * @param operationType Tipo de operação da transação, entre 0 e 7
	 * @return {@link java.lang.Integer} devolução dos métodos<br>
	 * 0 sucesso transação;<br>
	 * -1 erro recuperado;<br>
	 * -2 erro irrecuperável;<br>
	 */
	int newTransaction(byte operationType);

	/**
	 * No result codes are listed for this call, so do not assume the 0, -1 and -2 meanings given
	 * for addParameters and newTransaction.
	 */
	int removeCard();

	/**
	 * Inicia execução de nova transação
	 * <h3>Tipos de operação:</h3>
	 * 0 - Venda<br>
	 * 1 - Estorno<br>
	 * 2 - Cancelamento<br>
	 * 3 - Administrativa<br>
	 * 4 - Consulta<br>
	 * 5 - Abertura de Loja<br>
	 * 6 - Fechamento de Loja<br>
	 * 7 - Atualiza chave<br>
	 * @param operationType Tipo de operação da transação, entre 0 e 7
	 * @param pinpadUserInterface Interface para <b>Pinpad</b>
	 * @return {@link java.lang.Integer} devolução dos métodos<br>
	 * 0 sucesso transação;<br>
	 * -1 erro recuperado;<br>
	 * -2 erro irrecuperável;<br>
	 */
	@Deprecated
	int newTransaction(byte operationType, PGWPinpad.PinpadUserInterface pinpadUserInterface);

	/**
	 * Obtém informações do lojista
	 * @return objeto {@link br.com.talrezo.pgweblib.entidades.MerchantInfo}
	 */
	MerchantInfo getMerchantInfo();

	/**
	 * Obtém operações de um determinado tipo
	 * @param operationType Tipo de operação, de acordo com a tabela.
	 * <br><br>
	 * 0 Venda crédito;<br>
	 * 1 Venda débito;<br>
	 * 2 Estorno crédito;<br>
	 * 3 Administrativa;<br>
	 * 4 Consulta;<br>
	 * 5 Menu;<br>
	 * 6 Abertura de loja;<br>
	 * 7 Fechamento de loja;<br>
	 * 8 Pré-autorização;<br>
	 * 9 Captura pré-autorização;<br>
	 * 10 Estorno débito<br>
	 * @return vetor de operações {@link br.com.talrezo.pgweblib.entidades.Operation}
	 */
	Operation[] getOperations(byte operationType);
	
	/**
	 * Prossegue transação
	 * @param confirmationParameters parâmetros de confirmação para envio a rede
	 */
	void confirmation(ConfirmationParams confirmationParameters);

	/**
	 * Obtém código, em {@link java.lang.String}, do evento ocorrido através de <b>TAG</b>. <br>
	 * Válido somente após onCommandFinished ou onTransactionFinished.
	 * <p><br><b>TAG's pré-definidas:</b><br><br>
	 * 0x8100 - MENSAGEM RET AUTORIZACAO OFFLINE = Mensagem a ser apresentada caso Autorização online tenha sido negada;<br>
     * 0xE600 - CODIGO RETORNO ONLINE = Código de retorno ISO<br>
     * 0xE601 - MENSAGEM RETORNO ONLINE = Mensagem de retorno ISO<br>
     * 0xE602 - TRADUCAO CODIGO RETORNO ONLINE = Tradução do Código de retorno ISO<br>
     * 0xE608 - NSU HOST = DADOS ADQ Número do NSU Host devolvido pelo autorizador<br>
     * 0xE609 - CODIGO AUTORIZACAO = DADOS ADQ Código de Autorização<br>
     * 0xE60D - CODIGO AUTORIZADOR = DADOS ADQ Código do Autorizador da transação<br>
     * 0xE615 - DADOS ADQUIRENTE = DADOS ADQ Tamanho Id Adquirente / Id Adquirente<br>
     * 0xE616 - NUMERO LOTE = DADOS ADQ Número do lote<br>
     * 0xE61A - ID ESTABELECIMENTO = DADOS ADQ Id. estabelecimento<br>
     * 0xE61B - AGENDA = DADOS ADQ Agenda<br>
     * 0xE61C - RETORNO CONSULTA VALOR = DADOS ADQ Retorno consulta de valor, caso a transação tenha sido com Multi-AID<br>
     * 0xD204 - NUMERO CUPOM FISCAL = DADOS ADQ Numero cupom fiscal<br>
	 * @param code Código da TAG retornada pela função
	 * @return {@link java.lang.String} valor associado à TAG
	 */
	String getResult(Short code);
	
	/**
	 * Termina transação atual definitivamente, liberando todos os recursos associados à transação
	 */
	@Deprecated
	void endTransaction();

	/**
	 * Obtém imagens geradas para comprovantes gráficos, se solicitados.
	 * @return {@link br.com.talrezo.pgweblib.entidades.GraphicReceipts} objeto contendo imagens geradas para comprovantes gráficos
	 */
	GraphicReceipts getGraphicReceipts();

	/**
	 * Inicia teste das chaves de criptografia do PinPad.
	 * <br>Esta operação <b>não</b> recebe parâmetros, <b>não</b> solicita confirmação e <b>não</b> gera transação.
	 * Os parâmetros de teste possíveis são:
	 * <ul>
	 * <li><b>Tipo de teste de chaves</b>: A enumeração {@link br.com.talrezo.pgweblib.entidades.TestKeyInput.KeyType}
	 * deve ser usada para isto.</li>
	 * <li><b>Personalizar impressão</b></li>
	 * </ul>
	 * Todos estes parâmetros são configurados através da entidade {@link br.com.talrezo.pgweblib.entidades.TestKeyInput}
	 * @param testInput objeto {@link br.com.talrezo.pgweblib.entidades.TestKeyInput} com informações de teste
	 * @param testKeyListener ouvinte para evento de teste de chave
	 */
	@Deprecated
	void testKey(TestKeyInput testInput, TestKeyListener testKeyListener);

	/**
	 * Inicia teste das chaves de criptografia do PinPad.
	 * <br>Esta operação <b>não</b> recebe parâmetros, <b>não</b> solicita confirmação e <b>não</b> gera transação.
	 * @param listener ouvinte para evento de teste de chave
	 */
	void testKey(TestKeyListener listener);

	/**
	 * Executa transação, separada do método {@link #newTransaction(byte, PGWPinpad.PinpadUserInterface)} para utilização com interface PinPad gráfica
	 * @param listener ouvinte de eventos de transação
	 */
	void executeTransaction(TransactionListener listener);

	/**
	 * Ouvinte de eventos de cartão
	 */
	interface CardEventListener {

		/**
		 * Indica que cartão está sendo apresentado (será lido)
		 */
		void onCardPresented();

	}

	/**
	 * Ouvinte do evento de teste de chave
	 */
	interface TestKeyListener extends PinpadListener {

		/**
		 * Indica que teste de chave terminou, com resultado <i>result</i>.
		 * <ul>
		 * <li><b>0</b> - [erro] A baixa não foi solicitada porque a chave ativa não é a 1 ou não é a 2</li>
		 * <li><b>1</b> - [erro] Chave não carregada e falha ao receber erro do dispositivo</li>
		 * <li><b>2</b> - [sucesso] Todas as chaves carregadas (operação finalizada com sucesso)</li>
		 * <li><b>3</b> - [erro] Chaves não carregadas</li>
		 * <li><b>4</b> - [erro] Chaves PIN não carregadas</li>
		 * <li><b>5</b> - [erro] Chaves DATA não carregadas</li>
		 * </ul>
		 * Se houve erro, <i>info</i> passará mensagem de erro.
		 * @param result código de resultado de teste de chaves
		 * @param info mensagem de informação de teste em caso de erro
		 */
		void onTestFinished(int result, String info);

	}

}
