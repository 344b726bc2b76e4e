package br.com.talrezo.pgweblib.implementacao.persistencia;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class LeituraLogs {
    private Context context;
    /**
     * Matches the 14-character prefix such as "[12:34:56.789]" that starts a new log entry.
     */
    private String regexHora = "\\[\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d]";

    public LeituraLogs(Context context){
        this.context = context;
    }

    /**
     * dataLogs must begin with yyMMdd, and the two-digit year gets "20" prefixed. horaLogs must be
     * HH:mm:ss.SSS; characters 2, 5 and 8 are skipped as separators.
     */
    private String obtemTimestamp(String dataLogs, String horaLogs){

        Calendar cal = Calendar.getInstance();
        // Every field is overwritten below, so only the calendar's default time zone affects the
        // result.
        cal.setTime(new Date());
        cal.set( Calendar.YEAR,Integer.parseInt("20" + dataLogs.substring(0,2)));
        cal.set( Calendar.MONTH,Integer.parseInt(dataLogs.substring(2,4))-1);
        cal.set( Calendar.DAY_OF_MONTH,Integer.parseInt(dataLogs.substring(4,6)));
        cal.set( Calendar.HOUR_OF_DAY, Integer.parseInt(horaLogs.substring(0,2)));
        cal.set( Calendar.MINUTE,Integer.parseInt(horaLogs.substring(3,5)));
        cal.set( Calendar.SECOND,Integer.parseInt(horaLogs.substring(6,8)));
        cal.set( Calendar.MILLISECOND,Integer.parseInt(horaLogs.substring(9,12)));
        Date dataAtualComMinAtual = cal.getTime();

        //Formata a data e hora no fuso GMT-03:00
        final String OLD_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
        // The Z pattern makes the output end in "-0300", e.g. "...T09:34:56.789-0300".
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));

        return sdf.format(dataAtualComMinAtual);
    }

    /**
     * Returns absolute paths of entries in getFilesDir whose names start with "comms" or "ppsers".
     */
    public List<String> buscaArquivos() {
        File Files = context.getFilesDir();
        List<String> listaArquivos = new ArrayList<>();

        for (File file : Files.listFiles()) {
            if (file.isFile() && file.getName().startsWith("comms") || file.getName().startsWith("ppsers")) {
                listaArquivos.add(file.getAbsolutePath());
            }
        }
        return listaArquivos;
    }

    /**
     * A line starting with the bracketed time opens an entry, and following lines without that
     * prefix are appended with newlines. The date is read from the last "_"-separated part of the
     * path. Any exception stops reading and is passed on, so that a file read only in part is
     * neither sent nor deleted.
     */
    public ArrayList<LogModel> obtemLog(String filePath, String pdc, String cliType) {
        String logtype = "comms";
        // Any path not containing "comms" is labelled "ppsers".
        if (!filePath.contains(logtype)) {
            logtype = "ppsers";
        }

        String[] arquivoSplit = filePath.split("_");
        String datalog = arquivoSplit[arquivoSplit.length - 1];
        ArrayList<LogModel> arquivoLido = new ArrayList<>();

        try (FileInputStream fInputStream = new FileInputStream(filePath);
             BufferedReader bReader = new BufferedReader(new InputStreamReader(fInputStream))) {
            String line = bReader.readLine();

            while (line != null) {
                // Characters 1 to 12 are the time inside the brackets.
                String timeStamp = obtemTimestamp(datalog, line.substring(1, 13));

                StringBuilder conteudoLog = new StringBuilder();
                boolean primeiraLinha = true;
                while (true) {
                    // The first line drops 15 characters: the 14-character prefix plus one
                    // separator, which a line holding only the prefix lacks.
                    conteudoLog.append(primeiraLinha ? line.substring(Math.min(15, line.length())) : "\n" + line);
                    primeiraLinha = false;
                    line = bReader.readLine();
                    // The length check keeps substring(0, 14) in range.
                    if (line == null || (line.length() > 13 && line.substring(0, 14).matches(regexHora))) {
                        break;
                    }
                }

                LogModel log = new LogModel();

                log.setPdc(pdc);
                log.setTimestamp(timeStamp);
                log.setLogType(logtype);
                log.setMessage(conteudoLog.toString());
                log.setCliType(cliType);

                arquivoLido.add(log);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return arquivoLido;
    }
}
