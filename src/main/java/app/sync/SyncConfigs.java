/*
 * Plain holder for a configuration fetch, filled by SyncTask's parser: two decoded text values and
 * an optional CompanySettings, each null until set. getConfigs returns the configsAppConfig
 * string, while getAppConfig returns the CompanySettings object.
 */
package app.sync;

public class SyncConfigs {
    private String configsAppConfig;
    private String layoutXml;
    private CompanySettings configs;

    public CompanySettings getAppConfig() {
        return this.configs;
    }

    public String getConfigs() {
        return this.configsAppConfig;
    }

    public String getLayoutXml() {
        return this.layoutXml;
    }

    public void setAppConfig(CompanySettings value) {
        this.configs = value;
    }

    public void setConfigs(String value) {
        this.configsAppConfig = value;
    }

    public void setLayoutXml(String value) {
        this.layoutXml = value;
    }
}
