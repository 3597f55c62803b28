package alex.app.mandv.API;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call: the method's name and its parameters, sent as a form body.
 */
public class Params {
    public String method;
    private LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public Params(String method) {
        this.method = method;
    }

    /**
     * A key that is already set takes the new value.
     */
    public void put(String key, Object value) {
        params.put(key, String.valueOf(value));
    }

    public boolean contains(String key) {
        return params.containsKey(key);
    }

    /**
     * "q=a b" and "count=5" give "q=a+b&count=5", URL-encoded as UTF-8.
     */
    public String getParamsString() {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
