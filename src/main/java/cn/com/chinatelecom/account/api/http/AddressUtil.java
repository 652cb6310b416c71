package cn.com.chinatelecom.account.api.http;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * 地址工具：取URL中的域名，IPv4地址转int
 */
public class AddressUtil {

    public static String extractHost(String url) throws MalformedURLException {
        return new URL(url).getHost();
    }

    /**
     * The host is resolved when it is a name. The IPv4 bytes are packed lowest byte first, the
     * form ConnectivityManager.requestRouteToHost takes; -1 for a non-IPv4 address.
     */
    public static int hostToInt(String host) throws UnknownHostException {
        byte[] addr = InetAddress.getByName(host).getAddress();
        if (addr.length != 4) return -1;
        return (addr[3] & 0xff) << 24 | (addr[2] & 0xff) << 16 | (addr[1] & 0xff) << 8 | (addr[0] & 0xff);
    }
}
