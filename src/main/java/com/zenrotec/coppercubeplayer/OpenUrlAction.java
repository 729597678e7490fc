/*
 * Action that opens its url in whatever app handles a view intent; copies keep url and unused,
 * since no node id is stored.
 */
package com.zenrotec.coppercubeplayer;

import android.content.Intent;
import android.net.Uri;

public final class OpenUrlAction extends SceneAttachment
{
  public String url;
  public String unused;
  
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    OpenUrlAction result = new OpenUrlAction();
    result.url = this.url;
    result.unused = this.unused;

    return result;
  }
  
  @Override
  public final void attach(SceneNode owner, SceneManager scene)
  {
    // The url is printed before the checks, so a null url prints null; null or empty then returns,
    // and startActivity failures are printed instead of thrown.
    System.out.println(url);
    
    if (url == null)
      return;
    if (url.equals(""))
      return;
    
    String url = this.url;
    String unusedValue = this.unused;
    
    try
    {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      CopperCubePlayerActivity.instance.startActivity(i);
    }
    catch (Exception e)
    {
      System.out.println("Error opening website:" + e);
    }
  }
  
}
