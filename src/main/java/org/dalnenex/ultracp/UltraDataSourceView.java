/*
 * Bundles one data source's id with its configuration and statistics views, so both can be
 * returned as one object. UltraDataSource.getDataSourceFullView fills it.
 */
package org.dalnenex.ultracp;

public class UltraDataSourceView {

    String id;
	DataSourceStatisticsView statisticsView;
    DataSourceConfigView configView;

    /**
     * Leaves every field null until the setters run.
     */
    public UltraDataSourceView() {

    }

    public UltraDataSourceView(String id) {
        this.id = id;
    }

    public DataSourceStatisticsView getStatisticsView() {
        return statisticsView;
    }

    public void setStatisticsView(DataSourceStatisticsView statisticsView) {
        this.statisticsView = statisticsView;
    }

    public DataSourceConfigView getConfigView() {
        return configView;
    }

    public void setConfigView(DataSourceConfigView configView) {
        this.configView = configView;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
