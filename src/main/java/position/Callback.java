/*
 * Receives a finished Request and its Reply; may throw RenderException.
 */
package position;

import app.scene.Request;
import app.scene.RenderException;
import render.Reply;

public interface Callback {
  public void onComplete(Request request, Reply reply) throws RenderException;
}
