/*
 * Builds the context a view should use when its attributes name a theme overlay. wrapWithOverlay
 * reads the overlay style and wraps the context in a ContextThemeWrapper built from it. It then
 * re-applies the view's own theme attribute with force on, so that theme takes precedence over the
 * overlay. With no overlay, or a context that already wraps that exact style, the original context
 * comes back unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import res.ThemeAttrs;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlays
{
  /**
   * Order matters: resolveThemeStyle reads index 0 as the platform theme and index 1 as the
   * library one.
   */
  public static final int[] themeAttrs = { android.R.attr.theme, ThemeAttrs.theme };
  public static final int[] overlayAttrs = { ThemeAttrs.materialThemeOverlay };
  public static int resolveThemeStyle(Context context, AttributeSet attrs)
  {
    TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs); 
    try{
      final int androidTheme = a.getResourceId(0, 0);
      final int customTheme = a.getResourceId(1, 0);
      // The platform attribute wins when both are set; 0 means neither is.
      return androidTheme == 0 ? customTheme : androidTheme;
    } 
    finally{
      a.recycle();
    }

  }
  
  public static int readOverlayStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
    try{
      return a.getResourceId(0, 0);
    } finally{
      a.recycle();
    }
  }
  
  public static Context wrapWithOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    
    int materialThemeOverlay = readOverlayStyle(context, attrs, defStyleAttr, defStyleRes);
    boolean alreadyWrapped = (context instanceof ContextThemeWrapper) && (((ContextThemeWrapper)context).getThemeResId() == materialThemeOverlay);
    
    if(materialThemeOverlay != 0 && !alreadyWrapped){
      Context wrapped = new ContextThemeWrapper(context, materialThemeOverlay);
      int themeStyle = resolveThemeStyle(context, attrs);
      if(themeStyle != 0){
        wrapped.getTheme().applyStyle(themeStyle, true);
      }
      return wrapped;
    } else{
      return context;
    }
  }

}
