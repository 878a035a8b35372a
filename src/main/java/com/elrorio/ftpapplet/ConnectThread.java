package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.site.SiteProfile;

/** Connects the window to the site chosen in the site manager. */
public class ConnectThread extends Thread {

    private final AppContext2 context;

    public ConnectThread(AppContext2 context) {
        this.context = context;
    }

    public void run() {
        SiteProfile site = context.getSiteStorage().find(context.getStartFolder());
        if (site == null)
            return;
        context.setProfile(site);
        context.connect();
    }
}
