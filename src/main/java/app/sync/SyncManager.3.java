package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import registration.RegistrationInfo;

public class SyncManager {

    private int timeout;
    private DatabaseHelper database;
    Context context;

    final void downloadAppContent(final String server, final String contentFileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                ZipInputStream zis = null;

                try {

                    URL url = new URL(String.format("http://%s/api/sync/appcontent?folder=%s", server, contentFileName));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);

                    int responseCode = conn.getResponseCode();
                    if(responseCode != HttpURLConnection.HTTP_OK) {
                        LogFiles.logSync(context, "Error while downloading app content files: " + responseCode);
                        return;
                    }

                    is = conn.getInputStream();

                    File appContentFolder = new File(context.getExternalFilesDir(null), "AppContent/" + contentFileName);
                    if(!appContentFolder.exists()) {
                        appContentFolder.mkdirs();
                    }

                    zis = new ZipInputStream(is);
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {

                        File targetFile = new File(appContentFolder, entry.getName());
                        String entryPath = targetFile.getCanonicalPath();
                        String targetDirPath = appContentFolder.getCanonicalPath();
                        if (!entryPath.startsWith(targetDirPath)) {
                            throw new SecurityException("Path traversal detected");
                        }

                        fos = new FileOutputStream(targetFile);
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }

                        fos.close();
                        zis.closeEntry();
                    }

                    LogFiles.logSync(context, "App content files downloaded to " + appContentFolder.getPath());

                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(zis != null) {
                            zis.close();
                        }
                        if(is != null) {
                            is.close();
                        }
                        if(fos != null) {
                            fos.close();
                        }
                        if(conn != null) {
                            conn.disconnect();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }


    final void downloadCsvFiles(final String server) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    URL url = new URL(String.format("http://%s/content/files/cfop.csv", server));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    long lastModified = connection.getLastModified();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "cfop.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            InputStream in = url.openStream();
                            FileOutputStream fout = context.openFileOutput("cfop.csv", context.MODE_PRIVATE);

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();

                            database.clearTable("CFOP", false);
                        }
                    }


                    url = new URL(String.format("http://%s/content/files/ncm.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "ncm.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            InputStream in = url.openStream();
                            FileOutputStream fout = context.openFileOutput("ncm.csv", context.MODE_PRIVATE);

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();

                            database.clearTable("NCM", false);
                        }
                    }

                    url = new URL(String.format("http://%s/content/files/cst.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "cst.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            InputStream in = url.openStream();
                            FileOutputStream fout = context.openFileOutput("cst.csv", context.MODE_PRIVATE);

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();

                            database.clearTable("CST", false);
                        }
                    }

                    url = new URL(String.format("http://%s/content/files/aliquotas.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "aliquotas.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            InputStream in = url.openStream();
                            FileOutputStream fout = context.openFileOutput("aliquotas.csv", context.MODE_PRIVATE);

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();

                            database.clearTable("Aliquots", false);
                        }
                    }


                    url = new URL(String.format("http://%s/content/files/fcp-uf.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "fcp-uf.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            InputStream in = url.openStream();
                            FileOutputStream fout = context.openFileOutput("fcp-uf.csv", context.MODE_PRIVATE);

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();

                            database.clearTable("FCPUF", false);
                        }
                    }


                    url = new URL(String.format("http://%s/content/files/fcp-ncm.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "fcp-ncm.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            InputStream in = url.openStream();
                            FileOutputStream fout = context.openFileOutput("fcp-ncm.csv", context.MODE_PRIVATE);

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();

                            database.clearTable("AliquotsFCP", false);
                        }
                    }

                    url = new URL(String.format("http://%s/content/files/errorcodes.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "errorcodes.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            InputStream in = url.openStream();
                            FileOutputStream fout = context.openFileOutput("errorcodes.csv", context.MODE_PRIVATE);

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();

                            database.clearTable("ErrorCodes", false);
                        }
                    }

                    url = new URL(String.format("http://%s/content/files/classtrib.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "classtrib.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            InputStream in = url.openStream();
                            FileOutputStream fout = context.openFileOutput("classtrib.csv", context.MODE_PRIVATE);

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();

                            database.clearTable("TaxClassification", false);
                        }
                    }

                    TaxTableImporter taxTableImporter = new TaxTableImporter(context);
                    taxTableImporter.importCsvTables();

                    PosSession.getInstance(context).initAll();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    final void saveConfigsXml(final String configs) {
        if(configs.isEmpty()) {
            return;
        }
        try {
            OutputStreamWriter os = new OutputStreamWriter(context.openFileOutput("configs.xml", context.MODE_PRIVATE));
            os.write(configs);
            os.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    final void downloadLogo(final String server)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String logoFile = "logo-black.png";
                    String fullUrl = String.format("http://%s/content/img/%s", server, logoFile);
                    URL url = new URL(fullUrl);
                    InputStream is = url.openStream();
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    FileOutputStream os = context.openFileOutput(logoFile, context.MODE_PRIVATE);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private String fixBrTags(String originalXml) {
        if (originalXml == null) {
            return null;
        }

        String fixedXml = originalXml;
    
        fixedXml = fixedXml.replace("&lt;br/&gt;", "<br/>");
        fixedXml = fixedXml.replace("&lt;br /&gt;", "<br />");
        fixedXml = fixedXml.replace("&lt;br&gt;", "<br>");
        
        return fixedXml;
    }

    final void updateEnterprisePosCode() {

        try {
            LogFiles.logSync(context, "Checking if Enterprise PosCode needs update...");
            Invoice enterprise = PosSession.getInstance(context).getEnterprise();
            if(enterprise != null)
            {
                String localPosCode = "";
                String localPosDemoCode = "";
                int localPosSeries = 0;
                ArrayList<ContentValues> sync = database.queryTable("SyncSettings", "");
                if(sync.size() > 0) {
                    ContentValues cv = sync.get(0);
                    if(cv != null) {
                        localPosSeries = cv.getAsInteger("PosSeries");
                        localPosCode = cv.getAsString("PosCode");
                        localPosDemoCode = cv.getAsString("PosDemoCode");
                        LogFiles.logSync(context, String.format("Sync settings PosCode: %s", localPosCode));
                    }
                }
                
                if(localPosSeries > 0) {
                    enterprise.setPosSeries(localPosSeries);

                    if(!localPosCode.isEmpty()) {
                        LogFiles.logSync(context, String.format("Enterprise PosCode: %s", localPosCode));
                        enterprise.setPosCode(localPosCode);
                    }

                    if(!localPosDemoCode.isEmpty()) {
                        enterprise.setPosDemoCode(localPosDemoCode);
                    }

                    ArrayList<ColumnValue> updateCommands = new ArrayList<>();
                    if(!localPosCode.isEmpty()) {
                        updateCommands.add(new ColumnValue("PosCode", localPosCode));
                    }
                    if(!localPosDemoCode.isEmpty()) {
                        updateCommands.add(new ColumnValue("PosDemoCode", localPosDemoCode));
                    }
                    updateCommands.add(new ColumnValue("PosSeries", String.valueOf(localPosSeries)));
                    DatabaseHelper.getInstance(context).updateById(enterprise.getIdEnterprise(), updateCommands, "Enterprises", "IdEnterprise", false);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void configureAutoSync(String server, RegistrationInfo registrationInfo, boolean cancelled){
        try {
            Invoice enterprise = PosSession.getInstance(context).getEnterprise();
            if(enterprise == null)
            {
                if(cancelled) {
                    return;
                }

                SaleRecord syncConfig = new SaleRecord();
                syncConfig.setMode(registrationInfo.mode);
                syncConfig.setServer(registrationInfo.server);
                syncConfig.setTaxNumber(registrationInfo.taxNumber);
                syncConfig.setPosSeries(registrationInfo.posSeries != null ? registrationInfo.posSeries : 0);
                syncConfig.setSchedule(registrationInfo.schedule);
                syncConfig.setTimeout(registrationInfo.timeout);
                syncConfig.setBaseGroup(registrationInfo.baseGroup);
                syncConfig.setXmlLayout(registrationInfo.xmlLayout);

                if (syncConfig.getMode() == 0) {
                    LogFiles.logSync(context, "Auto sync configuration error. Mode = 0.");
                    return;
                }
                if (syncConfig.getServer() == null || syncConfig.getServer().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync configuration error. Missing server.");
                    return;
                }
                if (syncConfig.getTaxNumber() == null || syncConfig.getTaxNumber().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync configuration error. Missing tax number.");
                    return;
                }
                if (syncConfig.getSchedule() == null || syncConfig.getSchedule().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync configuration error. Missing schedule.");
                    return;
                }
                if (syncConfig.getBaseGroup() == null || syncConfig.getBaseGroup().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync configuration error. Missing base group.");
                    return;
                }
                if (syncConfig.getXmlLayout() == null || syncConfig.getXmlLayout().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync. Missing XML layout.");
                }

                Intent intent = new Intent(context, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);

                if(SplashScreenActivity.currentActivity != null) {
                    DialogHelper.showMessage("SyncService", "SplashScreen hide", 2);
                    SplashScreenActivity.setForceHide(false);
                }

                try {
                    Thread.sleep(1000);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                this.runAutoSync(syncConfig, server);
            }
            else 
            {
                // Enterprise already registered, check RegistrationInfo
                int mode = registrationInfo.mode;
                String schedule = registrationInfo.schedule;
                int timeout = registrationInfo.timeout;
                int posSeries = registrationInfo.posSeries != null ? registrationInfo.posSeries : 0;
                String baseGroup = registrationInfo.baseGroup;
                String xmlLayout = registrationInfo.xmlLayout;

                Store syncConfig = PosSession.getInstance(context).getSyncSettings();
                if(syncConfig != null) 
                {
                    if(syncConfig.getStartSync() == 0) {
                        syncConfig.setStartSync(1);
                        PosSession.getInstance(context).saveSyncSettings("StartSync", "1");
                    }
                    if (syncConfig.getMode() != mode) {
                        syncConfig.setMode(mode);
                        PosSession.getInstance(context).saveSyncSettings("Mode", String.valueOf(mode));
                    }
                    if (!syncConfig.getSchedule().equals(schedule)) {
                        syncConfig.setSchedule(schedule);
                        PosSession.getInstance(context).saveSyncSettings("Schedule", schedule);
                    }
                    if (syncConfig.getTimeout() != timeout) {
                        syncConfig.setMode(timeout);
                        PosSession.getInstance(context).saveSyncSettings("Timeout", String.valueOf(timeout));
                    }
                    if(syncConfig.getPosSeries() != posSeries && posSeries != 0) {
                        syncConfig.setPosSeries(posSeries);
                        PosSession.getInstance(context).saveSyncSettings("PosSeries", String.valueOf(posSeries));
                    }
                    if(!syncConfig.getBaseGroup().equals(baseGroup)) {
                        syncConfig.setBaseGroup(baseGroup);
                        PosSession.getInstance(context).saveSyncSettings("BaseGroup", String.valueOf(baseGroup));

                        PosSession.getInstance(context).updateBaseGroup(baseGroup);
                    }

                    applyXmlLayout(xmlLayout);
                }

            }
        }
        catch(Exception e)
        {
            LogFiles.logSync(context, "Error while checking auto sync.");
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

}
