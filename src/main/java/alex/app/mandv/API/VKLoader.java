/*
 * Runs one background() call on a new thread and reports its outcome to a VKListener on the UI
 * thread. The constructor calls start() at once on the creating thread, and execute() starts the
 * worker. A returned object goes to result(); VKException goes to error() as is, JSONException
 * wrapped with code -2, and a null result as code -1.
 */
package alex.app.mandv.API;

import alex.app.mandv.AndroidUtilities;

import org.json.JSONException;

public abstract class VKLoader {
    private VKListener onVkApiListener;
    private Thread thread;
    public VKLoader(VKListener _onVkApiListener){
        onVkApiListener = _onVkApiListener;
        onVkApiListener.start();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Object resultVK = null;
                try {
                    resultVK = background();
                }catch (final VKException e){
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onVkApiListener.error(e);
                        }
                    });
                    return;
                }catch (final JSONException e){
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onVkApiListener.error(new VKException(e));
                        }
                    });
                    return;
                }

                // Null never reaches result(); it is reported as error with code -1, whose message
                // falls back to error0.
                if(resultVK != null) {
                    final Object finalResultVK = resultVK;
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onVkApiListener.result(finalResultVK);
                        }
                    });
                }else{
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onVkApiListener.error(new VKException(-1));
                        }
                    });
                }
            }
        });
    }

    /**
     * Thread.start throws IllegalThreadStateException on a second call, so each loader can run
     * only once.
     */
    public void execute(){
        thread.start();
    }

    protected abstract Object background() throws VKException, JSONException;
}
