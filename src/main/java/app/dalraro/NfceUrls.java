/*
 * Maps a state code string and an environment code string to fixed lists of endpoint strings.
 * listQrCodeUrls yields QrCodeUrl pairs tagged with UrlType codes, and listServiceUrls yields six
 * ServiceUrl entries keyed by Logger constants. Both methods are static, share no state, and build
 * a new ArrayList on every call, so neither depends on the other or on call order. Each compares
 * its inputs with String.equals against StateCode and Environment getCode() values and fills the
 * list from the first matching branch. Input that matches nothing yields an empty list, while a
 * null state code throws on the first comparison.
 */
package app.dalraro;

import java.util.ArrayList;

import app.fiscal.Environment;
import app.fiscal.StateCode;
import app.fiscal.UrlType;

/**
 * The class has no fields, so nothing has to be set up before either method is called. Both
 * methods accept the same argument pair and test the same twenty-seven StateCode constants. For
 * any of those codes with a matching environment code, both methods return a non-empty list.
 */
public class NfceUrls {
	
	/**
	 * Returns two entries for a recognised state and environment: the URLQRCODE entry first, then
	 * the URLCONSULTA entry, each pairing a UrlType code with a literal string. Example:
	 * StateCode.SP.getCode() with Environment.PRODUCAO.getCode() fails twenty-five state tests and
	 * enters the SP branch. It then fails the HOMOLOGACAO test and adds the two production
	 * entries, so size is two. An unrecognised state or environment gives size zero.
	 */
	public static ArrayList<QrCodeUrl> listQrCodeUrls(final String cUF, final String tpAmb) {
		// A new list is made per call and returned on every path, including when no branch adds
		// anything, so this method never returns null. Each caller gets its own instance, and
		// changing it cannot affect later calls.
		final ArrayList<QrCodeUrl> qrCodeUrlList = new ArrayList<QrCodeUrl>();
		
		// Branches are tested top to bottom, and only the first one whose StateCode code equals
		// cUF runs. The comparison is exact and case-sensitive, so surrounding spaces or a
		// different spelling of the code match nothing and fall through to the empty result. A
		// null cUF throws NullPointerException here because equals is invoked on it.
		if (cUF.equals(StateCode.AC.getCode())) { //Acre
			// tpAmb is read only after a state has matched. A null tpAmb therefore throws
			// NullPointerException for a recognised state but goes unnoticed for an unrecognised
			// one. A value equal to neither environment code leaves the list empty, because no
			// else branch follows the PRODUCAO test.
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Every branch adds the QR-code entry before the consultation entry. Index 0 and
				// index 1 therefore mean the same thing for any matched input, and positional
				// access to the result depends on this order staying the same in every branch.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://hml.sefaznet.ac.gov.br/nfce/qrcode"));
				// The string goes into the entry exactly as written: no scheme is added, and
				// nothing is trimmed or validated. Values with and without a leading scheme both
				// reach the caller unchanged.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaznet.ac.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.sefaznet.ac.gov.br/nfce/qrcode"));
				// In this branch the two environments differ only in the QR-code host. The
				// consultation string is identical for both, so only index 0 of the result depends
				// on tpAmb.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaznet.ac.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.AL.getCode())) { //Alagoas
			// Both environment branches here add identical pairs, yet each still has to match its
			// own code. An environment value equal to neither still gives an empty list, even
			// though the two outcomes are the same.
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfce.sefaz.al.gov.br/QRCode/consultarNFCe.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.al.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfce.sefaz.al.gov.br/QRCode/consultarNFCe.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.al.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.AM.getCode())) { //Amazonas
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The QR-code values use different hosts for the two environments, while the
				// consultation string is shared. This matches the pattern of the AC branch above.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://homnfce.sefaz.am.gov.br/nfceweb/consultarNFCe.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.am.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://sistemas.sefaz.am.gov.br/nfceweb/consultarNFCe.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.am.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.AP.getCode())) { //Amapá
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The two QR-code values share a host but differ in both directory and file name.
				// Switching environment here changes the whole path, not just a host prefix.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://www.sefaz.ap.gov.br/nfcehml/nfce.php"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.ap.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://www.sefaz.ap.gov.br/nfce/nfcep.php"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.ap.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.BA.getCode())) { //Bahia
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Both entries change between environments in this branch, because the
				// consultation value also has its own HOMOLOGACAO host. That differs from branches
				// such as AC, where only the QR-code entry changes.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://hnfe.sefaz.ba.gov.br/servicos/nfce/qrcode.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://hinternet.sefaz.ba.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfe.sefaz.ba.gov.br/servicos/nfce/qrcode.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.sefaz.ba.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.CE.getCode())) { //Ceará
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Only the QR-code host changes with tpAmb here. The consultation string is the
				// same in both environments.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfceh.sefaz.ce.gov.br/pages/ShowNFCe.html"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.ce.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfce.sefaz.ce.gov.br/pages/ShowNFCe.html"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.ce.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.DF.getCode())) {
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The same pair is added for both environments. A test that varies only tpAmb for
				// this state code cannot tell the two results apart, apart from the empty list
				// returned for an unknown environment value.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://dec.fazenda.df.gov.br/ConsultarNFCe.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.fazenda.df.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://dec.fazenda.df.gov.br/ConsultarNFCe.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.fazenda.df.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.GO.getCode())) { //Goiás
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Both entries differ between environments. The two consultation values are
				// separate pages rather than one path on two hosts, so neither can be derived from
				// the other by swapping a host.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://homolog.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.nfce.go.gov.br/post/ver/214413/consulta-nfc-e-homologacao"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfe.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.nfce.go.gov.br/post/ver/214344/consulta-nfce"));
			}
		} else if (cUF.equals(StateCode.ES.getCode())) { //Espírito Santo
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Only the QR-code host depends on tpAmb in this branch. The consultation string
				// repeats unchanged in the production branch below.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://homologacao.sefaz.es.gov.br/ConsultaNFCe/qrcode.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.es.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://app.sefaz.es.gov.br/ConsultaNFCe/qrcode.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.es.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.MA.getCode())) { //Maranhão
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The HOMOLOGACAO QR-code value differs from the production one only by an extra
				// host label. The consultation text is shared between the two environments.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.hom.nfce.sefaz.ma.gov.br/portal/consultarNFCe.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.ma.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.nfce.sefaz.ma.gov.br/portal/consultarNFCe.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.ma.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.MG.getCode())) { //Minas Gerais
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Here the QR-code value is the same for both environments while the consultation
				// value differs. This is the reverse of branches such as AC, so in this branch
				// only index 1 depends on tpAmb.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://portalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "https://hportalsped.fazenda.mg.gov.br/portalnfce"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://portalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "https://portalsped.fazenda.mg.gov.br/portalnfce"));
			}
		} else if (cUF.equals(StateCode.MS.getCode())) { //Mato Grosso do Sul
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Identical pairs for both environments, as in the AL branch. Each pair holds two
				// different strings, one per UrlType code.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.dfe.ms.gov.br/nfce/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.dfe.ms.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.dfe.ms.gov.br/nfce/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.dfe.ms.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.MT.getCode())) { //Mato Grosso
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Within each environment both entry types carry the same string, so the list
				// holds one value twice under different UrlType codes. Only the host part changes
				// with tpAmb.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://homologacao.sefaz.mt.gov.br/nfce/consultanfce"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://homologacao.sefaz.mt.gov.br/nfce/consultanfce"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.sefaz.mt.gov.br/nfce/consultanfce"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.sefaz.mt.gov.br/nfce/consultanfce"));
			}
		} else if (cUF.equals(StateCode.PA.getCode())) { //Pará
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The two QR-code values differ by one path segment on the same host. The
				// consultation string is shared by both environments.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://appnfc.sefa.pa.gov.br/portal-homologacao/view/consultas/nfce/nfceForm.seam"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefa.pa.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://appnfc.sefa.pa.gov.br/portal/view/consultas/nfce/nfceForm.seam"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefa.pa.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.PB.getCode())) { //Paraíba
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// In HOMOLOGACAO the QR-code and consultation values end in the same path. In
				// production the consultation value gains an extra segment that the QR-code value
				// lacks, so the two environments do not follow one pattern.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.receita.pb.gov.br/nfcehom"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.receita.pb.gov.br/nfcehom"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.receita.pb.gov.br/nfce"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.receita.pb.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.PE.getCode())) { //Pernambuco
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The QR-code host changes with tpAmb, while the consultation value stays the same
				// and has no leading scheme in either environment.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfcehomolog.sefaz.pe.gov.br/nfce-web/consultarNFCe"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "nfce.sefaz.pe.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfce.sefaz.pe.gov.br/nfce-web/consultarNFCe"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "nfce.sefaz.pe.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.PI.getCode())) { //Piauí
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Only a path segment of the QR-code value changes with tpAmb here. The
				// consultation string is shared by both environments.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://webas.sefaz.pi.gov.br/nfceweb-homologacao/consultarNFCe.jsf"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.pi.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://webas.sefaz.pi.gov.br/nfceweb/consultarNFCe.jsf"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.pi.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.PR.getCode())) { //Paraná
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Both environments add the same two strings, so every request for this state code
				// returns the same pair whenever tpAmb is a known value.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.fazenda.pr.gov.br/nfce/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.fazenda.pr.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.fazenda.pr.gov.br/nfce/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.fazenda.pr.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.RJ.getCode())) { //Rio de Janeiro
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Identical pairs for both environments. The QR-code value and the consultation
				// value use different hosts from each other, though neither changes with tpAmb.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www4.fazenda.rj.gov.br/consultaNFCe/QRCode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.fazenda.rj.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www4.fazenda.rj.gov.br/consultaNFCe/QRCode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.fazenda.rj.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.RN.getCode())) { //Rio Grande do Norte
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The QR-code host changes with tpAmb, and the consultation string is reused
				// unchanged.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://hom.nfce.set.rn.gov.br/consultarNFCe.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.set.rn.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://nfce.set.rn.gov.br/consultarNFCe.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.set.rn.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.RO.getCode())) { //Rondônia
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Both environment branches add the same pair here, as in the DF branch.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.nfce.sefin.ro.gov.br/consultanfce/consulta.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefin.ro.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.nfce.sefin.ro.gov.br/consultanfce/consulta.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefin.ro.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.RR.getCode())) { //Roraima
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The two QR-code values differ in both scheme and host, while the consultation
				// string is shared by both environments.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://200.174.88.103:8080/nfce/servlet/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.rr.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://www.sefaz.rr.gov.br/nfce/servlet/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.rr.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.RS.getCode())) { //Rio Grande do Sul
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Same pair for both environments. The QR-code value uses HTTPS, while the
				// consultation value has no scheme.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.rs.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.rs.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.SC.getCode())) { //Santa Catarina
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// As in the MT branch, each environment stores one string under both UrlType
				// codes. Only the host changes with tpAmb.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://hom.sat.sef.sc.gov.br/nfce/consulta"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "https://hom.sat.sef.sc.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://sat.sef.sc.gov.br/nfce/consulta"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "https://sat.sef.sc.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.SE.getCode())) { //Sergipe
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Both entries change with tpAmb, and within each environment the two values share
				// a host but differ in path.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.hom.nfe.se.gov.br/portal/consultarNFCe.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.hom.nfe.se.gov.br/nfce/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.nfce.se.gov.br/portal/consultarNFCe.jsp"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://www.nfce.se.gov.br/nfce/consulta"));
			}
		} else if (cUF.equals(StateCode.SP.getCode())) { //São Paulo
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Both entries change with tpAmb, and every value in this branch carries an HTTPS
				// scheme.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "https://www.homologacao.nfce.fazenda.sp.gov.br/consulta"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "https://www.nfce.fazenda.sp.gov.br/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "https://www.nfce.fazenda.sp.gov.br/consulta"));
			}
		} else if (cUF.equals(StateCode.TO.getCode())) { //Tocantins
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Both entries change with tpAmb. The two consultation strings differ in more than
				// the host, so neither can be derived from the other.
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://homologacao.sefaz.to.gov.br/nfce/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "http://homologacao.sefaz.to.gov.br/nfce/consulta.jsf"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLQRCODE.getCode(), "http://www.sefaz.to.gov.br/nfce/qrcode"));
				qrCodeUrlList.add(new QrCodeUrl(UrlType.URLCONSULTA.getCode(), "www.sefaz.to.gov.br/nfce/consulta"));
			}
		}
		
		// Reached from every path. When cUF is unrecognised or tpAmb matches neither environment
		// code, the list is empty, so reading index 0 or 1 without checking size throws
		// IndexOutOfBoundsException.
		return qrCodeUrlList;
	}
	
	/**
	 * Returns six entries for a recognised state and environment, always in the order AUTORIZACAO,
	 * RET_AUTORIZACAO, INUTILIZACAO, CONSULTA, STATUS_SERVICO, RECEPCAO_EVENTO, each pairing a
	 * Logger constant with a literal endpoint. Example: StateCode.BA.getCode() with HOMOLOGACAO
	 * matches the first branch at its fourth comparison and adds the six shared endpoints.
	 * StateCode.SP.getCode() fails nine branch tests before reaching its own. Unknown input gives
	 * an empty list.
	 */
	public static ArrayList<ServiceUrl> listServiceUrls(final String cUF, final String tpAmb) {
		// A new list is made per call and returned even when no branch adds anything. The result
		// is never null, and callers own their copy.
		final ArrayList<ServiceUrl> serviceUrlList = new ArrayList<ServiceUrl>();
				
		// Eighteen state codes share one endpoint set, and the condition stops at the first code
		// equal to cUF. A state code not listed here must match a later branch or the result is
		// empty. Because the first matching branch wins, adding a code here would hide any
		// separate branch for it further down. A null cUF throws on the first equals.
		if (cUF.equals(StateCode.AC.getCode()) || cUF.equals(StateCode.AL.getCode()) || cUF.equals(StateCode.AP.getCode()) || cUF.equals(StateCode.BA.getCode()) || cUF.equals(StateCode.DF.getCode()) || cUF.equals(StateCode.ES.getCode()) || cUF.equals(StateCode.MA.getCode()) || cUF.equals(StateCode.PA.getCode()) || cUF.equals(StateCode.PB.getCode()) || cUF.equals(StateCode.PE.getCode()) || cUF.equals(StateCode.PI.getCode()) || cUF.equals(StateCode.RJ.getCode()) || cUF.equals(StateCode.RN.getCode()) || cUF.equals(StateCode.RO.getCode()) || cUF.equals(StateCode.RR.getCode()) || cUF.equals(StateCode.SC.getCode()) || cUF.equals(StateCode.SE.getCode()) || cUF.equals(StateCode.TO.getCode())) {
			//Estados que utilizam o AN svrs
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Reached only when a grouped state matched and tpAmb equals the HOMOLOGACAO code.
				// As in listQrCodeUrls, a null tpAmb throws for a known state, and any other value
				// leaves the list empty.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx"));
				// Here the CONSULTA key maps to a path built on the plain consultation service
				// name. The CE, GO, MG, MS, PR and SP branches map the same key to a
				// protocol-consultation path, so the key stays uniform across branches but the
				// path shape does not.
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				// The production entries mirror the HOMOLOGACAO ones one for one and differ only
				// in host. Index i therefore names the same service in both environments of this
				// branch.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"));
				// The last add completes the six entries. Every branch in this method adds the
				// same six keys in the same order, so a caller may look entries up by key or by
				// position.
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx"));
			}
		} else if (cUF.equals(StateCode.AM.getCode())) { //Amazonas
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// This branch and the MT branch map RECEPCAO_EVENTO to a path without an NFe
				// prefix. The service name inside the path differs between states even though the
				// key is the same.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeConsulta4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://homnfce.sefaz.am.gov.br/nfce-services/services/RecepcaoEvento4"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeConsulta4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.sefaz.am.gov.br/nfce-services/services/RecepcaoEvento4"));
			}
		} else if (cUF.equals(StateCode.CE.getCode())) { //Ceará
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The CONSULTA key maps here to a protocol-consultation path. All six entries
				// share one host per environment, and the HOMOLOGACAO host differs by a single
				// added letter.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeConsultaProtocolo4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeRecepcaoEvento4"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeConsultaProtocolo4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeRecepcaoEvento4"));
			}
		} else if (cUF.equals(StateCode.GO.getCode())) { //Goiás
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Every endpoint in this branch ends with a WSDL query suffix that no other branch
				// carries. The strings reach the caller with that suffix included.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://homolog.sefaz.go.gov.br/nfe/services/NFeAutorizacao4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://homolog.sefaz.go.gov.br/nfe/services/NFeRetAutorizacao4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://homolog.sefaz.go.gov.br/nfe/services/NFeInutilizacao4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://homolog.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://homolog.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://homolog.sefaz.go.gov.br/nfe/services/NFeRecepcaoEvento4?wsdl"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfe.sefaz.go.gov.br/nfe/services/NFeAutorizacao4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfe.sefaz.go.gov.br/nfe/services/NFeRetAutorizacao4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfe.sefaz.go.gov.br/nfe/services/NFeInutilizacao4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfe.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfe.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfe.sefaz.go.gov.br/nfe/services/NFeRecepcaoEvento4?wsdl"));
			}
		} else if (cUF.equals(StateCode.MG.getCode())) { //Minas Gerais
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Only the host changes between environments in this branch. The paths are
				// identical, so each production entry can be matched to its HOMOLOGACAO
				// counterpart by key.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeConsultaProtocolo4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeRecepcaoEvento4"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.fazenda.mg.gov.br/nfce/services/NFeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.fazenda.mg.gov.br/nfce/services/NFeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.fazenda.mg.gov.br/nfce/services/NFeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.fazenda.mg.gov.br/nfce/services/NFeConsultaProtocolo4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.fazenda.mg.gov.br/nfce/services/NFeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.fazenda.mg.gov.br/nfce/services/NFeRecepcaoEvento4"));
			}
		} else if (cUF.equals(StateCode.MS.getCode())) { //Mato Grosso do Sul
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Paths sit under a ws directory without a file extension, and the HOMOLOGACAO
				// host adds a leading label to the production one.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://hom.nfce.sefaz.ms.gov.br/ws/NFeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://hom.nfce.sefaz.ms.gov.br/ws/NFeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://hom.nfce.sefaz.ms.gov.br/ws/NFeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://hom.nfce.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://hom.nfce.sefaz.ms.gov.br/ws/NFeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://hom.nfce.sefaz.ms.gov.br/ws/NFeRecepcaoEvento4"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.sefaz.ms.gov.br/ws/NFeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.sefaz.ms.gov.br/ws/NFeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.sefaz.ms.gov.br/ws/NFeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.sefaz.ms.gov.br/ws/NFeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.sefaz.ms.gov.br/ws/NFeRecepcaoEvento4"));
			}
		} else if (cUF.equals(StateCode.MT.getCode())) { //Mato Grosso
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// As in the AM branch, CONSULTA and RECEPCAO_EVENTO use shorter service names than
				// the CE-style branches. Only the host differs between environments.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeConsulta4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://homologacao.sefaz.mt.gov.br/nfcews/services/RecepcaoEvento4"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeConsulta4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.sefaz.mt.gov.br/nfcews/services/RecepcaoEvento4"));
			}
		} else if (cUF.equals(StateCode.PR.getCode())) { //Paraná
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// All six endpoints share one path prefix. HOMOLOGACAO and production differ only
				// in the host's first label.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeConsultaProtocolo4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeRecepcaoEvento4"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.sefa.pr.gov.br/nfce/NFeAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.sefa.pr.gov.br/nfce/NFeRetAutorizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.sefa.pr.gov.br/nfce/NFeInutilizacao4"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.sefa.pr.gov.br/nfce/NFeConsultaProtocolo4"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.sefa.pr.gov.br/nfce/NFeStatusServico4"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.sefa.pr.gov.br/nfce/NFeRecepcaoEvento4"));
			}
		} else if (cUF.equals(StateCode.RS.getCode())) { //Rio Grande do Sul
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// The RS branch stands apart from the grouped first branch and uses a different
				// host. The path layout under that host matches the grouped set exactly, so
				// comparing the two sets means comparing hosts, not paths.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce-homologacao.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx"));
			}
		} else if (cUF.equals(StateCode.SP.getCode())) { //São Paulo
			if (tpAmb.equals(Environment.HOMOLOGACAO.getCode())) {
				// Endpoints here are single files directly under a ws directory, unlike the nested
				// directory-plus-file layout of the grouped and RS branches.
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeRetAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeInutilizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeConsultaProtocolo4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeStatusServico4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeRecepcaoEvento4.asmx"));
			} else if (tpAmb.equals(Environment.PRODUCAO.getCode())) {
				serviceUrlList.add(new ServiceUrl(Logger.AUTORIZACAO, "https://nfce.fazenda.sp.gov.br/ws/NFeAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RET_AUTORIZACAO, "https://nfce.fazenda.sp.gov.br/ws/NFeRetAutorizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.INUTILIZACAO, "https://nfce.fazenda.sp.gov.br/ws/NFeInutilizacao4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.CONSULTA, "https://nfce.fazenda.sp.gov.br/ws/NFeConsultaProtocolo4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.STATUS_SERVICO, "https://nfce.fazenda.sp.gov.br/ws/NFeStatusServico4.asmx"));
				serviceUrlList.add(new ServiceUrl(Logger.RECEPCAO_EVENTO, "https://nfce.fazenda.sp.gov.br/ws/NFeRecepcaoEvento4.asmx"));
			}
		}
		
		// Returns six entries for a matched state and environment, and zero otherwise. No branch
		// adds a partial set, so a non-empty result always has all six keys.
		return serviceUrlList;
	}

}
