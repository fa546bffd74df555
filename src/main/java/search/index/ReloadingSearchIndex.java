/*
 * Points the inherited Lucene index at files unpacked by a RemoteZipModel. The constructor creates
 * the model, registers listener and opens the index at once. Each later onLoaded call runs open
 * again, which closes the previous writer before creating a new one.
 */
package search.index;

import java.io.File;
import java.io.IOException;

import remote.model.RemoteModel;
import remote.model.RemoteZipModel;

import app.core.Logger;

/**
 * A SearchIndex whose directory is provided by a remote model; the index is reopened each time the model loads.
 */
public class ReloadingSearchIndex extends SearchIndex
{

  public RemoteZipModel manager;
  
  public File getIndexDirectory() {
    return manager.getFilesDir();
  }
  
  public ReloadingSearchIndex(String modelId, String modelUrl) throws IOException
  {
    super();
    this.indexName = modelId;
    try{
      manager = new RemoteZipModel(modelUrl, modelId);
      manager.addListener(listener);
    } catch(Exception e){
      Logger.error(TAG, "Error creating index manager");
    }
    open();
  }
  
  /**
   * Initialized before the constructor body runs, so it is already set when passed to addListener.
   */
  public RemoteModel.ModelListener listener = new RemoteModel.ModelListener()
  {
    @Override 
    public void onLoaded(){
      try{
        open();
      } catch(Exception e){
        Logger.logException(TAG, "Could not reaload index", e);
      }
    }
    @Override
    public void onFailed(){
      Logger.error(TAG, "Error getting model");
    }
  };
  
}
