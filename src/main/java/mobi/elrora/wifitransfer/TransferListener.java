package mobi.elrora.wifitransfer;

/**
 * Callbacks for transfer events: one when finished, and one per request with its key and outcome.
 */
public interface TransferListener {
  public void onFinish();

  public void onRequest(String requestKey, boolean success);
}
