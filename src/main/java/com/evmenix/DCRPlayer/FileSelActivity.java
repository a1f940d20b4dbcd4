/*
 * Hosts three tabs, for browsing, recent files and recent URLs, each backed by a fragment shown in
 * one shared content container. The TabHost supplies only indicators and empty placeholder views.
 * onTabChanged detaches the previous tab's fragment, attaches or first creates the new one, and
 * records the chosen tab in Sett so the next launch starts there. addTab finds fragments left by
 * an earlier instance of the activity by tag and detaches them, so only the selected tab's
 * fragment ends up attached.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import java.util.Hashtable;

public class FileSelActivity extends Activity implements TabHost.OnTabChangeListener
{
  private TabHost mTabHost;
  /**
   * Maps each tab tag to its TabInfo; it is filled once in initialiseTabHost.
   */
  private final Hashtable<String,TabInfo> mapTabInfo=new Hashtable<String,TabInfo>();
  /**
   * The tab whose fragment is attached; null before the first onTabChanged.
   */
  private TabInfo mLastTab=null;
  public static final String TAB_ID_BROWSE="tab_browse";
  public static final String TAB_ID_RECENT="tab_recent";
  public static final String TAB_ID_URL="tab_url";
  /**
   * onRetainNonConfigurationInstance returns its retainTask result, or null when this field is
   * unset.
   */
  public AsyncTaskManager mURLAsyncTaskManager;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.browse_tabs);
    initialiseTabHost(savedInstanceState);
    if (getActionBar()!=null)
      getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    outState.putString("tab",mTabHost.getCurrentTabTag());
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    if (mURLAsyncTaskManager!=null)
      return(mURLAsyncTaskManager.retainTask());
    return(null);
  }
  
  private void initialiseTabHost(Bundle args)
  {
    mTabHost=(TabHost)findViewById(android.R.id.tabhost);
    mTabHost.setup();
    // Each array index equals iTab, which setCurrentTab uses. All three fragments get the saved
    // state bundle as their arguments.
    TabInfo tabs[]=new TabInfo[3];
    
    tabs[0]=new TabInfo(0,TAB_ID_BROWSE,R.string.tab_name_browse,FileExplorerFragment.class,args);
    tabs[1]=new TabInfo(1,TAB_ID_RECENT,R.string.tab_name_recent,RecentFilesFragment.class,args);
    tabs[2]=new TabInfo(2,TAB_ID_URL,R.string.tab_name_url,RecentURLsFragment.class,args);

    for (TabInfo ti : tabs)
    {
      TabHost.TabSpec tabSpec=mTabHost.newTabSpec(ti.tag).setIndicator(getString(ti.iTabNameStr));
      addTab(this,mTabHost,tabSpec,ti);
      mapTabInfo.put(ti.tag,ti);
    }
    
    /* Tab to begin with: the last used one, or the browse tab */
    TabInfo tiBegin=mapTabInfo.get(Sett.m_sFileSelTab);
    if (tiBegin==null)
      tiBegin=mapTabInfo.get(TAB_ID_BROWSE);
    // onTabChanged is called directly because the listener is registered only after this, so the
    // first fragment is attached here.
    mTabHost.setCurrentTab(tiBegin.iTab);
    onTabChanged(tiBegin.tag);

    mTabHost.setOnTabChangedListener(this);
  }

  private static void addTab(FileSelActivity activity,TabHost tabHost,TabHost.TabSpec tabSpec,TabInfo tabInfo)
  {
    tabSpec.setContent(activity.new TabFactory(activity));
    String tag=tabSpec.getTag();
    // After recreation the FragmentManager may still hold this tab's fragment. Reusing it avoids a
    // duplicate, and detaching it keeps it hidden until its tab is chosen.
    tabInfo.fragment=activity.getFragmentManager().findFragmentByTag(tag);
    if (tabInfo.fragment!=null && !tabInfo.fragment.isDetached())
    {
      FragmentTransaction ft=activity.getFragmentManager().beginTransaction();
      ft.detach(tabInfo.fragment);
      ft.commit();
      activity.getFragmentManager().executePendingTransactions();
    }

    tabHost.addTab(tabSpec);
  }

  public void onTabChanged(String tag)
  {
    TabInfo newTab=this.mapTabInfo.get(tag);

    // Reselecting the current tab does nothing, not even the settings write.
    if (mLastTab!=newTab)
    {
      Sett.m_sFileSelTab=tag;
      Sett.WriteSett();
      FragmentTransaction ft=getFragmentManager().beginTransaction();
      if (mLastTab!=null)
      {
        if (mLastTab.fragment!=null)
          ft.detach(mLastTab.fragment);
      }
      if (newTab!=null)
      {
        if (newTab.fragment==null)
        {
          // The fragment is created on the first visit only; later visits reattach the same
          // instance.
          newTab.fragment=Fragment.instantiate(this,newTab.clss.getName(),newTab.args);
          ft.add(R.id.filetabcontent,newTab.fragment,newTab.tag);
        }
        else
          ft.attach(newTab.fragment);
      }

      mLastTab=newTab;
      ft.commit();
      // Runs the transaction now, so the fragment change is applied before this method returns.
      getFragmentManager().executePendingTransactions();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    /* No menu items are shown during file selection. */
    
    return(true);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // The up button closes the chooser without setting a result.
      case android.R.id.home:
        finish();
        return(true);
    }
    return(super.onOptionsItemSelected(item));
  }
  
  /**
   * Holds one tab's tag, indicator string, position, fragment class and arguments, plus its
   * fragment once created or found.
   */
  private class TabInfo
  {
    private int iTabNameStr;
    private int iTab;
    private String tag;
    private Class clss;
    private Bundle args;
    private Fragment fragment;
    
    TabInfo(int iTab,String tag,int iTabNameStr,Class clss,Bundle args)
    {
      this.iTab=iTab;
      this.iTabNameStr=iTabNameStr;
      this.tag=tag;
      this.clss=clss;
      this.args=args;
    }
  }
  
  class TabFactory implements TabHost.TabContentFactory
  {
    private final Context mContext;
    
    public TabFactory(Context context)
    {
      mContext=context;
    }

    @Override
    public View createTabContent(String sTag)
    {
      // An empty zero-size view, since the tab's visible content is the fragment in
      // filetabcontent.
      View v=new View(mContext);
      v.setMinimumWidth(0);
      v.setMinimumHeight(0);
      return(v);
    }    
  }
}
