package app.sync;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Utilitário para salvar strings XML em arquivos no caminho configurado.
 * Gerencia criação de diretórios e escrita de arquivos com encoding UTF-8.
 */
public class XmlFileWriter {

    private Context context;
    private String xmlPath;

    /**
     * Construtor que inicializa o caminho do XML.
     * 
     * @param context Contexto da aplicação.
     */
    public XmlFileWriter(Context context) {
        this.context = context;

        // With no server configured the path is empty and saveXml writes nothing.
        ReceiptData  server = PosSession.getInstance(context).getSettings();
        this.xmlPath = server !=null ? server.getXmlPath() :"";
    }

    /**
     * Salva uma string XML em um arquivo no caminho configurado.
     * Cria o diretório se não existir e adiciona cabeçalho XML se necessário.
     * 
     * @param xmlString Conteúdo XML a ser salvo.
     * @param fileName Nome do arquivo (sem extensão .xml).
     */
    public void saveXml(String xmlString, String fileName) {
        try {
            // Returns without writing when the path is empty or the XML is null.
            if (xmlPath == null || xmlPath.isEmpty() || xmlString == null) {
                return;
            }

            // Processa o caminho XML (pega primeiro se houver vírgula)
            xmlPath = xmlPath.split(",")[0];
            // The field itself was just cut at the first comma, so later calls on this instance
            // keep that first path; "a,b" becomes "a".
            LogFiles.writeLog(context, "Utils", String.format("XMLPath: %s", xmlPath));

            // Adiciona cabeçalho XML se não existir
            if (!xmlString.trim().matches("(?s)<\\?xml\\s.*")) {
                // The header check looks for any XML declaration at the start of the string. The header is
                // prepended only when it is missing.
                xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlString;
            }

            // Cria o diretório se não existir
            File directory = new File(xmlPath);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // Salva o arquivo
            String filePath = String.format("%s/%s.xml", xmlPath, fileName);
            // ".xml" is appended to fileName, and an existing file with the same name is
            // overwritten.
            try (FileOutputStream fos = new FileOutputStream(new File(filePath));
                 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                writer.write(xmlString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeLog(context, "BackupManager", "Error writing file: " + e.getMessage());
            LogFiles.writeCrashLog(context, "BackupManager", e.getMessage(), e.getStackTrace());
        }
    }

}
