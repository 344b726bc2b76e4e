package br.com.talrezo.logs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Classe com os métodos para gravar logs
 * 
 */
public abstract class Logs {

	/**
	 * Nome da tag para visualizadores de log.
	 */
	private static final String POS_LOG = "POS_Log";

	/**
	 * Nome da tag para visualizadores de log.
	 */
	private static final String PP_LOG = "PP_Log";

	/**
	 * Formato do nome do arquivo de log gravado por POS_Log.
	 */
	private static final String COMM_LOG_FILE_NAME = "comms_%s";

	/**
	 * Formato do nome do arquivo de log gravado por PP_Log.
	 */
	private static final String PPSERS_LOG_FILE_NAME = "ppsers_%s";

	/**
	 * Set by iniciaLog. Before that, POS_Log and PP_Log throw NullPointerException, while
	 * compactarParaZip and leArquivoLog return "".
	 */
	private static Context context = null;

	/**
	 * Each message also goes to logcat under the given tag before it is appended to the file.
	 */
	private static void adicionaAoLog(String data, String tag, String fileName) {
		dumpLog(tag, data);
		adicionaAoLog(data, fileName);
	}

	/**
	 * This is synchronized, so appends from every thread, to both log files, run one at a time.
	 * The target file changes daily because its name is built from today's date.
	 */
	private static synchronized void adicionaAoLog(String data, String fileName) {
		String linhaFormatada;
		FileOutputStream arquivo;
		final DateFormat dataFormatada = new SimpleDateFormat("kk:mm:ss.SSS");
		String nome = montaNomeArquivo(null, fileName);

		try {
			arquivo = context.openFileOutput(nome, Context.MODE_APPEND);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}

		linhaFormatada = String.format("%s\n", data);
		try {
			// The line is kept unchanged only when characters 1 to 11 parse as kk:mm:ss.SSS, as in
			// "[13:05:09.123] x". Anything else, including data shorter than 11 characters, is
			// prefixed with the current time.
			dataFormatada.parse(linhaFormatada.substring(1, 12));
		} catch (Exception exception) {
			// The result looks like "[13:05:09.123]-data" followed by a newline.
			linhaFormatada = String.format("[%s]-%s\n", dataFormatada.format(new Date()), data);
		}

		try {
			arquivo.write(linhaFormatada.getBytes());
			arquivo.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				arquivo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void POS_Log(String data) {
		adicionaAoLog(data, POS_LOG, COMM_LOG_FILE_NAME);
	}

	public static void PP_Log(String data) {
		adicionaAoLog(data, PP_LOG, PPSERS_LOG_FILE_NAME);
	}

	/**
	 * Zipa o conteúdo dos arquivos de log (nomes com "comms" ou "ppsers") do
	 * pos em um arquivo .zip
	 * 
	 * @return String com o caminho da pasta onde o arquivo zipado foi gerado, string vazia
	 *         sem contexto ou null caso não seja possível criar o arquivo
	 */
	public static String compactarParaZip() throws IOException {
		
		if (context == null) {
			return "";
		}

		final String ZIP_LOG_PATH = "log.zip";
		String[] listaArquivos;
		FileOutputStream fos = null;
		File file = null;

		try {
			fos = context.openFileOutput(ZIP_LOG_PATH, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		
		listaArquivos = context.fileList();

		ZipOutputStream zipOutputStream = new ZipOutputStream(fos);
		for (String nomeArquivos : listaArquivos) {
			// Every internal file whose name contains "comms" or "ppsers" is added. "log.zip"
			// matches neither, so the archive never includes itself.
			if ((nomeArquivos.contains("comms")) || (nomeArquivos.contains("ppsers"))) {
				file = context.getFileStreamPath(nomeArquivos);
				RandomAccessFile arquivo = new RandomAccessFile(file + "", "r");
				// The whole log is loaded into memory, with its length cast to int.
				byte[] inputBuffer = new byte[(int) arquivo.length()];
				arquivo.readFully(inputBuffer);
				arquivo.close();
				// Each entry is the stored name plus ".txt", for example "comms_yyMMdd.txt".
				ZipEntry zipEntry = new ZipEntry(nomeArquivos + ".txt");
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.write(inputBuffer);
			}
		}
		zipOutputStream.close();

		// Returns the files directory, not the path of log.zip itself.
		return context.getFilesDir().getPath();
	}
	
	public static boolean deleteLogs() {
		boolean arquivoApagado = false;

		try {
			File tmpFile;
			File pastaRaiz = context.getFilesDir();

			final SimpleDateFormat formatoData = new SimpleDateFormat("yyMMdd");
			final long dataAtual = obtemDataAtual(formatoData);

			File[] cast = pastaRaiz.listFiles();
			for (File myfile : cast) {

				// The text after the first "_" must parse as yyMMdd. Files 30 or more whole days
				// older than today are removed. The first name that fails to parse ends the whole
				// loop, and the method returns what was deleted so far.
				if ((myfile.isFile() && myfile.getName().startsWith("comms")) || myfile.getName().startsWith("ppsers")) {

					final long dataArquivo = formatoData.parse(myfile.getName().split("_")[1]).getTime();
					long dataDiferenca = dataAtual - dataArquivo;
					long diferencaEmDias = TimeUnit.DAYS.convert(dataDiferenca, TimeUnit.MILLISECONDS);

					if (diferencaEmDias >= 30) {
						tmpFile = new File(myfile.getAbsolutePath());
						tmpFile.delete();
						arquivoApagado = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return arquivoApagado;
	}

	private static void dumpLog(String nome, String data) {
		Log.d(nome, data);
	}

	/**
	 * Obtém o nome dos arquivos e monta o caminho para extrair os arquivos
	 * desejados.
	 * 
	 * @param data Data para referência do log a ser extraído.
	 */
	public static String externaArquivoLog(Date data) throws IOException {
		String commLog, ppserLog;

		// The comms path comes first, then the ppsers path, separated by a newline.
		commLog = externaLog(data, COMM_LOG_FILE_NAME) + "\n";
		ppserLog = externaLog(data, PPSERS_LOG_FILE_NAME);

		return commLog + ppserLog;
	}

	/**
	 * Copia o conteúdo do arquivo de log (gravado na memória interna) e copia para
	 * a memória externa.
	 * 
	 * @param data Data para referência do log a ser extraído.
	 * @return Path (String) do local onde foi gerado o arquivo.
	 * @throws IOException Caso o armazenamento não compatível com a operação
	 */
	private static String externaLog(Date data, String nomeArquivo) throws IOException {
		String nomeArquivoCompleto = montaNomeArquivo(data, nomeArquivo) + ".txt",
				conteudoArquivo;
		File caminhoArquivo = Environment.getExternalStorageDirectory(),
				arquivo = new File(caminhoArquivo, nomeArquivoCompleto);
		
		arquivo.setWritable(true);

		// Throws when external storage is not mounted, before any log is read.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException();
		}

		conteudoArquivo = leArquivoLog(data, nomeArquivo);

		try (FileOutputStream fos = new FileOutputStream(arquivo);) {
			fos.write(conteudoArquivo.getBytes());
			fos.flush();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		return caminhoArquivo.getAbsolutePath() + "/" + nomeArquivoCompleto;
	}

	public static void iniciaLog(Context context) {
		Logs.context = context;
	}

	/**
	 * Obtém o conteúdo do arquivo de log diário, baseado na data informada
	 * 
	 * @param data Data para referência do log a ser extraído.
	 * @return String com o conteúdo do arquivo aberto.
	 */
	public static String leArquivoLog(Date data, String nomeArquivo) {
		
		if (context == null) {
			return "";
		}
		
		byte[] buffer;
		FileInputStream arquivo;
		File nomeCompletoArquivo;

		String nomeLog = montaNomeArquivo(data, nomeArquivo);
		
		try {
			nomeCompletoArquivo = context.getFileStreamPath(nomeLog);
			if (nomeCompletoArquivo == null) {
				return "";
			}
			nomeCompletoArquivo = nomeCompletoArquivo.getAbsoluteFile();
			if (nomeCompletoArquivo == null) {
				return "";
			}
			buffer = new byte[(int) nomeCompletoArquivo.length()];

			arquivo = new FileInputStream(nomeCompletoArquivo);
			arquivo.read(buffer);

			nomeLog = new String(buffer);

			arquivo.close();
		} catch(Throwable e) {
			return "";
		}
		
		return nomeLog;
	}

	/**
	 * Método responsável por montar o nome do arquivo de log
	 * 
	 * @param data Data que será usada para os logs.
	 * @param nomeArquivo Modelo base para montagem do nome do arquivo de log.
	 * @return String com o nome do arquivo baseado na data.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String montaNomeArquivo(Date data, String nomeArquivo) {
		final DateFormat df;

		df = new SimpleDateFormat("yyMMdd");

		if (data == null) {
			data = new Date();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(data);

		// nomeArquivo must hold exactly one %s, which receives the date as yyMMdd. A null date
		// means today.
		return String.format(nomeArquivo, df.format(data));
	}

	/**
	 * Today is formatted and parsed back through yyMMdd, which truncates it to midnight. Both
	 * sides of the day difference then count whole days.
	 */
	private static long obtemDataAtual(SimpleDateFormat formatoData) throws ParseException {

		final Calendar dataAtualCalendario = Calendar.getInstance();
		final Date dataAtualDate = dataAtualCalendario.getTime();
		Date dataCalendario = formatoData.parse(formatoData.format(dataAtualDate));
		return dataCalendario.getTime();
	}
}
