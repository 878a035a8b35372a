package com.elrorio.util.filter;

/** Makes a {@link Filter} from a mask. */
public interface FilterFactory {

    Filter create(String mask) throws Exception;
}
