package com.elrorio.ftpapplet;

import com.amazonaws.services.s3.model.Region;

/** The storage region named in the new-folder dialog. */
public class RegionUtil {

    public static Region fromName(String name) {
        return Region.valueOf(name);
    }
}
