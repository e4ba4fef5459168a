/*
 * Parses a hybrid command URL once, in the constructor, into host, page, extra, action and query
 * parameters, and exposes them through getters. A message is valid when the URL parses, its scheme
 * equals the subclass's getScheme, and it has a host. A host outside ui, resource and route still
 * counts as valid but is stored as null. Path segments are assigned by their count, and query
 * values are URL-decoded as UTF-8.
 */
package com.galdenix.android.webview;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galdenix.android.TDLog;
import com.galdenix.android.util.Checks;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 定义客户端与H5端的交互协议，如{@code galdenix://<host>/<page>/(<extra>|<action>)/[<action>]?[<query>]}
 * <ul>
 * <li><host>:页面类型，ui,resource,route</li>
 * <li><page>:页面名称</li>
 * <li><extra>:某些时候可能不需要该参数，可选</li>
 * <li><action>:页面行为，如show</li>
 * <li><query>:查询参数</li>
 * </ul>
 *
 */
public abstract class HybridMessage {

    private Map<String, String> params;
    private final String url;
    private final URI uri;
    private final boolean valid;
    private String action;
    private String page;
    private String host;
    private String extra;

    /**
     * 构造函数，初始化各项参数
     * 例如： galdenix://ui/toast/show?msg=hello
     *
     * @param url hybrid message url
     */
    public HybridMessage(String url) {
        this.url = url;

        URI uri;
        try {
            uri = URI.create(url);
        } catch (Exception e) {
            TDLog.w("parse url error", e);
            uri = null;
        }
        this.uri = uri;
        // getScheme is called inside the base constructor, so subclass implementations must not
        // rely on their own fields, which are not yet assigned at that point.
        this.valid = null != this.uri && this.getScheme().equals(this.uri.getScheme()) && null != this.uri.getHost();

        if (!this.valid) {
            return;
        }

        this.host = this.uri.getHost();
        switch (this.host) {
            case "ui":
            case "resource":
            case "route":
                break;
            default:
                this.host = null;
                break;
        }

        String path = this.uri.getPath();
        String[] paths;

        if (TextUtils.isEmpty(path)) {
            return;
        }

        // A leading slash makes the first segment empty. "/show" gives ["", "show"] (action only);
        // "/toast/show" gives page and action; "/toast/x/show/more" gives page toast, extra x and
        // action show, with the rest ignored. "/" splits to no entries and reaches
        // Checks.check(false).
        paths = path.split("/");
        switch (paths.length) {
            case 2:
                this.action = paths[1];
                break;
            case 3:
                this.page = paths[1];
                this.action = paths[2];
                break;
            case 0:
            case 1:
                Checks.check(false);
                break;
            default:
                this.page = paths[1];
                this.extra = paths[2];
                this.action = paths[3];
        }

        String rawQuery = this.uri.getRawQuery();
        if (TextUtils.isEmpty(rawQuery)) {
            return;
        }

        this.params = new HashMap<>();
        String[] pairs = rawQuery.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf('=');
            // A pair without '=', or starting with '=', is kept whole as the key, and a missing or
            // empty value maps to null: "a=1&b" yields a→"1" and b→null. Duplicate keys keep the
            // last value.
            String key = (idx > 0) ? pair.substring(0, idx) : pair;
            String value = (idx > 0 && pair.length() > idx + 1) ? pair.substring(idx + 1) : null;

            if (null != value) {
                try {
                    // Decoding turns %XX escapes into characters and '+' into spaces.
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // keep the raw value
                }
            }

            this.params.put(key, value);
        }
    }

    /**
     * Gets the message scheme for targets.
     *
     * @return message scheme
     */
    protected abstract String getScheme();

    public boolean isValid() {
        return valid;
    }

    public String getHost() {
        return host;
    }

    public String getPage() {
        return page;
    }

    @Nullable
    public String getExtra() {
        return extra;
    }

    public String getAction() {
        return action;
    }

    public String getParam(String key) {
        // Returns "" when there is no query or the key is empty, but null for a key that is absent
        // from a query that does exist.
        return (null == this.params || TextUtils.isEmpty(key)) ? "" : this.params.get(key);
    }

    @Override
    public String toString() {
        return String.format("hybrid message[%s](%s)(%s)(%s)", getHost(), getPage(), getExtra(), getAction());
    }

}
