package mobi.elrora.wifitransfer;

/**
 * Callbacks for transfer events: one when finished, and one per received file with its name and
 * outcome.
 */
public interface TransferListener {
  public void onFinish();

  public void onRequest(String fileName, boolean success);
}
