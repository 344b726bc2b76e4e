package br.com.talrezo.files.posplug;

import android.content.Context;

import br.com.talrezo.files.implementation.Files;

/**
 * Classe File
 * 
 */
public class File {

	/**
	 * Every static method uses this instance. iniciaArquivos must run first, otherwise each call
	 * throws NullPointerException.
	 */
	private static Files files;

	/**
	 * Apaga o arquivo informado.
	 * 
	 * @param FileName
	 *            Nome do arquivo a ser apagado.
	 * @return Código de conclusão da operação
	 */
	public static int HW_iFileDel(String FileName) {
		return files.fileDel(FileName);
	}

	/**
	 * Lê o conteúdo de um arquivo apartir do deslocamento desejado.
	 * 
	 * @param FileName
	 *            Nome do arquivo a ser lido.
	 * @param ulOffset
	 *            Digitar o número de bytes até o ponto de partida da leitura com
	 *            deslocamento relativo ao início do arquivo.
	 * @param uiLength
	 *            Digitar a quantidade de bytes a ser lida (comprimento do buffer).
	 * @param psBuffer
	 *            Buffer que receberá os bytes lidos.
	 * @return Retorna a quantidade real de bytes lidos ou o código de erro.
	 */
	public static int HW_iFileReadEx(String FileName, long ulOffset, int uiLength, byte[] psBuffer) {
		// A negative result is an error code (-8, -212 or -205), not a byte count. A short read is
		// not an error.
		return files.fileReadEx(FileName, ulOffset, uiLength, psBuffer);
	}

	/**
	 * Lê o conteúdo de um arquivo da pasta assets.
	 * 
	 * @param filename
	 *            nome do arquivo
	 * @param offset
	 *            posição inicial da leitura
	 * @param length
	 *            quantidade de bytes a ser lida
	 * @param buffer
	 *            buffer que receberá os bytes lidos
	 * 
	 * @return código de conclusão da operação ou a quantidade de dados lidos
	 * 
	 */
	public static int HW_iFileReadFromAssets(String filename, long offset, int length, byte[] buffer) {
		// The asset is cached under its base name, so two assets with the same name in different
		// folders share one copy.
		return files.fileReadFromAssets(filename, offset, length, buffer);
	}

	/**
	 * Retorna o tamanho do arquivo em bytes.
	 * 
	 * @param FileName
	 *            Nome do arquivo a ser verificado.
	 * @return Retorna do tamanho real de em bytes.
	 */
	public static long HW_iFileSize(String FileName) {
		// Missing files report 0. A failure reports -212, which callers must tell apart from a
		// real size.
		return files.fileSize(FileName);
	}

	/**
	 * Retorna o tamanho do arquivo em bytes na pasta assets.
	 * 
	 * @param filename
	 *            Nome do arquivo a ser verificado.
	 * @return Retorna do tamanho real de em bytes.
	 */
	public static int HW_iFileSizeFromAssets(String filename) {
		return files.fileSizeFromAssets(filename);
	}

	/**
	 * Escreve uma determinada quantidade de bytes em um arquivo apartir de uma
	 * determinada posição.
	 * 
	 * @param FileName
	 *            Nome do arquivo para escrita dos bytes.
	 * @param ulOffset
	 *            Digitar o número de bytes até o ponto de partida da escrita com
	 *            deslocamento relativo ao início do arquivo.
	 * @param uiLength
	 *            Digitar a quantidade de bytes a ser escrita.
	 * @param psBuffer
	 *            Buffer que conterá os bytes para escrita.
	 * @return Código de conclusão da operação.
	 */
	public static int HW_iFileWriteEx(String FileName, long ulOffset, int uiLength, byte[] psBuffer) {
		// Returns 0 on success, -8 for a negative offset, or -205 on I/O failure.
		return files.fileWriteEx(FileName, ulOffset, uiLength, psBuffer);
	}
	
	/**
	 * Calling this again replaces the instance for all later calls.
	 */
	public static void iniciaArquivos(Context context) {
		files = new Files(context);
	}
}
