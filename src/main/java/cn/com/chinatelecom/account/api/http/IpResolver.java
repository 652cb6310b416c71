package cn.com.chinatelecom.account.api.http;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.util.NetworkHelper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网关域名的IP解析，按域名缓存
 */
public class IpResolver {

    private static final String TAG = IpResolver.class.getSimpleName();

    private static final Map<String, String> cache = new ConcurrentHashMap<String, String>();

    /**
     * The gateway host's address, or null when it can't be resolved (failures are not cached).
     * A ":port" on the host is kept on the address (e.g. "127.0.0.1:8443"), since CtHttpClient
     * replaces the whole host text in the URL with it. Resolves on the calling thread.
     */
    public static String getIp() {
        String host = NetworkHelper.getHost();
        String ip = cache.get(host);
        if (ip != null) return ip;

        int colon = host.lastIndexOf(':');
        String name = colon < 0 ? host : host.substring(0, colon);
        String port = colon < 0 ? "" : host.substring(colon);
        try {
            InetAddress address = InetAddress.getByName(name);
            // IPv6 literals need brackets inside a URL.
            ip = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
            ip += port;
            cache.put(host, ip);
        } catch (Exception e) {
            CtAuth.warn(TAG, "resolve " + name + " failed", e);
        }
        return ip;
    }
}
