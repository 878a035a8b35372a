package com.elrorio.ftpapplet.site;

/** The store of the site manager's sites (the site file); its sites are the children of the root site. */
public interface SiteStorage {

    SiteProfile getRootSite();

    SiteProfile createSite(String name);

    void addSite(SiteProfile site);

    void removeSite(SiteProfile site, int index);

    /** Puts the site at the index of the site list, or adds it when the index is out of the list. */
    void storeSite(SiteProfile site, int index);

    SiteProfile find(String name);

    void save() throws Exception;

    /** True when the start parameters name a site of their own. */
    boolean hasCurrentSite();

    SiteProfile getCurrentSite();
}
