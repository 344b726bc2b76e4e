package br.com.talrezo.posplug.bas;

/**
 * Info codes for POSPlugGetInfo. Each code is answered only by the getter for the type noted
 * beside it; other getters return null or -9.
 */
public class GetInfoDefs {

	public static final int POSINFO_SERNUM   = 1;   // Numero de serie do equipamento (string) (NECESSITA PERMISSÃO - ANDROID 10 OU SUPERIOR)
	public static final int POSINFO_IPADDRESS   = 10;   // Endereço IP do equipamento (string)
	public static final int POSINFO_SIMSERNUM   = 11;   // Número de serie do chip SIM (string)
	public static final int POSINFO_GSMRSSI     = 18;   // Indicação do sinal da rede móvel (int)
	/**
	 * Returned through getInfoLong as an OR of POSINF_BAT_ flags.
	 */
	public static final int POSINFO_BATTERY     = 22;   // Status da bateria (bitmap vide definições POSINF_BAT_ abaixo)
	public static final int POSINFO_OSVERSION   = 26;   // Versão do sistema operacional (string)
	public static final int POSINFO_SIMIMSINUM  = 32;   // Número IMSI do chip SIM (string)
	public static final int POSINFO_WIFISIGNAL  = 41;   // Indicação do sinal da rede wi-fi (int)
	public static final int POSINFO_MODEL	    = 44;  //Obter modelo do aparelho
	public static final int POSINFO_MACADDR	    = 45;  //Obter endereço MAC
	public static final int POSINFO_IMEI	    = 52; //Obter IMEI
	public static final int POSINFO_BATTERYLEVEL = 48; // Obter o nível da bateria (0 a 100)
	public static final int POSINFO_DNSPRI       = 62;  // Endereço DNS primario (IPv4)
	public static final int POSINFO_RXQUAL       = 61;  // Qualidade do sinal (int)


	/**
	 * Flags combine in one long. For example, charging on AC at 20% gives 0x20 | 0x10 | 0x02 =
	 * 0x32.
	 */
	public static final long POSINF_BAT_FULLCHARGE      = 0x00000001;    // Carga completa
	public static final long POSINF_BAT_LOWCHARGE       = 0x00000002;    // Carga baixa
	public static final long POSINF_BAT_VERYLOWCHARGE   = 0x00000004;    // Carga muito baixa
	public static final long POSINF_BAT_NOBATTERY       = 0x00000008;    // Sem bateria
	public static final long POSINF_BAT_ONMAINS         = 0x00000010;    // Equipamento conectado a rede (carregador)
	public static final long POSINF_BAT_RECHARGING      = 0x00000020;    // Recarregando
	public static final long POSINF_BAT_DECHARGING      = 0x00000040;    // Descarregando
}
