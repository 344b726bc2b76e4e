package br.com.talrezo.pgweblib;

import android.bluetooth.BluetoothDevice;

import br.com.talrezo.pgweblib.entidades.PinpadListener;

import java.util.List;
import java.util.Map;

/**
 * The CFG_ constants are Integer values that suit the key type of the map that configurePinPad
 * receives.
 */
public interface PGWPinpad {

	/**
	 * Configuração para controle do teclado
	 */
	int CFG_MODO_PINPAD = 0;
	/**
	 * Configuração para nome do Bluetooth
	 */
	int CFG_NOME_PP = 1;
	/**
	 * Configuração para endereçamento no Bluetooth
	 */
	int CFG_ENDERECO_PP = 2;

	/**
	 * Configuração para endereçamento IP da base
	 */
	int CFG_IPAddress_PP = 3;

	/**
	 * Configuração para porta do socket
	 */
	int CFG_TCP_PORT = 4;

	/**
	 * Scan pelos dispositivos Bluetooth pareados
	 */
	List<BluetoothDevice> getBondedBluetoothDevices();

	/**
	 * Configura o pinpad de acordo com os parâmetros necessários
	 */
	void configurePinPad(Map<Integer, String> configParamMap);

	/**
	 * Envia ao Úsuario uma mensagem, confirme sua configuração, a mensagem poderá ser veiculada em toast ou na tela do pinpad
	 */
	void display(String message, PinpadListener pinpadListener);

	/**
	 * Fecha conexão com PINPAD
	 */
	void abort();

	/**
	 * Permite a captura da tecla pelo teclado por emulação (EMV)
	 */
	void typeCardNumber();

	/**
	 * Permite a insercao do PAN atravez do metodo
	 */
	void setCardNumber(String pan);

	/**
	 * Cancela a digitacao do PAN que esta em curso (sendo digitada)
	 */
	void cancelTyping();

	/**
	 * PinpadListener declares the same three callbacks. There, mensagemNotificacao takes a
	 * TipoNotificacao instead of this int procedure code.
	 */
	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	interface PinpadUserInterface {

		/**
		 * These match codes 0 and 1 of PinpadListener.TipoNotificacao.
		 */
		int DSP_LIVRE = 0;

		int DSP_2X16 = 1;

		/**
		 * Solicita ao usuário que selecione uma opção em um menu exibido no display do pinpad
		 */
		int menu(String titulo, List<String> principalOpcoes, int qtdTeclas);

		/**
		 * Mensagem recebida durante a operação
		 */
		void mensagemNotificacao(String message, int procedimento);

		/**
		 * Solicita ao usuário que informe a senha do cartão
		 */
		void notificacaoCapturaPin(String texto, int tecla);

	}

}
