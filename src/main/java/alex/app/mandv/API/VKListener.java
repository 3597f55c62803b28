/*
 * Callbacks for a VKLoader: start before the work, then result or error.
 */
package alex.app.mandv.API;

public interface VKListener {
    public void start();
    public void result(Object vk);
    public void error(VKException e);
}
