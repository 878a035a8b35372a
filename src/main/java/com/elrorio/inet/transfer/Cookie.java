/*
 * Holds one entry's name and its optional facts: every fact field starts null and is filled by its
 * setter, while the name is fixed when the object is built. Several getters read the same field,
 * so getSize and getMaxAge both return size, getModified and getExpires both return modified, and
 * getType and getSameSite both return type. Facts the other fields don't cover go into the
 * extensions map.
 */
package com.elrorio.inet.transfer;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The facts of one MLSx line (RFC 3659) and the entry name; {@link CookieCodec} reads and writes them.
 */
public class Cookie
{
    private final String name;
    private Long size;
    private Date modified;
    private Date created;
    private SameSite type;
    private String unique;
    private CookieFlags flags;
    private String lang;
    private String mediaType;
    private String charset;
    /**
     * Extra facts keyed by name, kept in insertion order; setting a repeated key replaces its
     * value but keeps its first position.
     */
    private final Map<String, String> extensions = new LinkedHashMap<>();

    public Cookie(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public Long getMaxAge() {
        return size;
    }

    public void setMaxAge(Long size) {
        this.size = size;
    }

    public Date getModified() {
        return modified;
    }

    public Date getExpires() {
        return modified;
    }

    public void setExpires(Date modified) {
        this.modified = modified;
    }

    public Date getLastAccess() {
        return created;
    }

    /**
     * Stored in created, which only getLastAccess returns.
     */
    public void setLastAccess(Date created) {
        this.created = created;
    }

    public SameSite getType() {
        return type;
    }

    public SameSite getSameSite() {
        return type;
    }

    public void setSameSite(SameSite type) {
        this.type = type;
    }

    public String getPath() {
        return unique;
    }

    public void setPath(String unique) {
        this.unique = unique;
    }

    public CookieFlags getFlags() {
        return flags;
    }

    public void setFlags(CookieFlags flags) {
        this.flags = flags;
    }

    public String getComment() {
        return lang;
    }

    public void setComment(String lang) {
        this.lang = lang;
    }

    public String getPort() {
        return mediaType;
    }

    public void setPort(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getSecure() {
        return charset;
    }

    public void setSecure(String charset) {
        this.charset = charset;
    }

    /**
     * Returns the live map, not a copy, so a change made through it alters this entry.
     */
    public Map<String, String> getExtensions() {
        return extensions;
    }

    public void setExtension(String key, String value) {
        extensions.put(key, value);
    }
}
