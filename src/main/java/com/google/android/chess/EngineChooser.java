/*
 * Shows a list dialog for picking engine binaries or files, and acts on the pick according to
 * mode. The constructor scans other installed apps for announced engines once into static arrays,
 * picks a starting folder by mode, and builds the dialog. showFileDialog fills entries and
 * displayNames in parallel, so a clicked index maps to its file. Single-choice modes act in
 * onClick by loading an engine, copying it, opening a PGN or descending into a folder.
 * Multi-choice modes record ticks in checked and act only when the dialog is cancelled, in
 * onCancel, and copies run on a background EngineCopier thread.
 */
package com.google.android.chess;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class EngineChooser 
implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener
{
//-------------------------------------------------------------------------------------------------	
	public EngineChooser(Context con, ChessBoardView cbv, ChessEngine ce, int mode)
	{
    		context=con;
    		listener=cbv;
    		host=ce;
    		displayNames=null;
    		entries=null;
    		checked=null;
    		this.mode=mode;
    		// Must run before showFileDialog, which reads engineNames.length whenever built-in
    		// entries are included.
    		loadEngines();
    		File root;
    		// Mode 4 lists a UCI folder on external storage, modes 0 to 3 list the app's own
    		// engine folder (created if absent), and negative modes start at external storage,
    		// falling back to the filesystem root when it cannot be listed.
    		if (mode==4)
    		{
    			root=new File(Environment.getExternalStorageDirectory()+"/UCI/");
    		}
    		else
    		{
    			if (mode>=0)
    			{
    				root=new File("/data/data/com.google.android.chess/eng");
     				root.mkdirs();
    			}
    			else 
    			{
    				root=Environment.getExternalStorageDirectory();
    				if((root==null)||(!root.exists())||(!root.isDirectory())||(root.listFiles()==null)) root=new File("/");
    			}
    		}
    		showFileDialog(root);
	}
//-------------------------------------------------------------------------------------------------	
    	@TargetApi(9)
	private final String findEnginePath(ActivityInfo oai, String filename)
	{
    		// Tries the provider app's data lib folder first, then its native library folder, and
    		// returns the first path that names a regular file, or null if neither does or the
    		// lookup throws.
    		try
    		{
    			String path=oai.applicationInfo.dataDir+"/lib/"+filename;
			
			File lib=new File(path);
			
			if (lib.isFile()) return path;

			path=oai.applicationInfo.nativeLibraryDir+"/"+filename;
			
			lib=new File(path);
			
			if (lib.isFile()) return path;
			
    		}catch(Throwable ex){}
    		return null;
	}
//-------------------------------------------------------------------------------------------------	
    	// Collects engine binaries that other installed apps announce through their metadata.
    	private void loadEngines()
    	{
    		// The results are static, so the scan runs once per process and is shared by every
    		// chooser. A provider that fails is skipped; any other exception leaves both arrays null.
    		if((engineNames==null)||(enginePaths==null))
    		{
    			try
    			{
 				// pos counts accepted engines and stays equal to names.size() and files.size(), so
 				// it sizes the final arrays.
 				int pos=0; 
				ArrayList<String> names=new ArrayList<String>();
				ArrayList<String> files=new ArrayList<String>();
    				PackageManager pm=context.getPackageManager();	
				// Without GET_META_DATA, activityInfo.metaData would be null
				// and every provider would be skipped.
				List<ResolveInfo> apis=pm.queryIntentActivities(new Intent("chessbase.ucimeta.intent.PROVIDE_UCIMETA"), PackageManager.GET_META_DATA);
				// A provider that fails is skipped, and the others are still listed.
				for(ResolveInfo ai : apis) try
    				{
    					ActivityInfo oai=ai.activityInfo;
					if (oai.metaData==null) continue;
					// The metadata value is an XML resource id in the provider's package; 0 means
					// the key is absent.
					int metaFileId=oai.metaData.getInt("chessbase.ucimeta.metafile", 0);
    					if (metaFileId==0) continue;
    					Resources res=pm.getResourcesForApplication(oai.applicationInfo);
    					XmlResourceParser xml=res.getXml(metaFileId);
    					// Walks the XML events; only start tags named engine that carry both an id
    					// and a binary attribute produce an entry.
    					for(int xt=xml.getEventType();xt!=XmlPullParser.END_DOCUMENT;xt=xml.next())
					{
						if(xt!=XmlPullParser.START_TAG) continue;
						if(!xml.getName().equals("engine")) continue;
						int acnt=xml.getAttributeCount();
						String id=null;
						String bin=null;
						for(int i=0;i<acnt;i++)
						{
							String aname=xml.getAttributeName(i);
							String aval=xml.getAttributeValue(i);
							if(aname.equals("id")) id=aval;
							else if(aname.equals("binary")) bin=aval;
						}
						if((id==null)||(bin==null)) continue;
						// An entry whose binary is not found on disk is dropped.
						String path = findEnginePath(oai, bin);
						if (path!=null)
						{
							pos++;
							names.add(id);
							files.add(path);							
						}
					}
					xml.close();
    				}
    				catch(Exception ex){}
    				// msize marks where first-kind entries end, so the duplicate check below
    				// compares only against those, not against earlier second-kind entries.
    				int msize=names.size();
    				apis=pm.queryIntentActivities(new Intent("intent.chess.provider.ENGINE"), PackageManager.GET_META_DATA);
				// A provider that fails is skipped, and the others are still listed.
				for(ResolveInfo ai : apis) try
    				{
					ActivityInfo oai=ai.activityInfo;
					if (oai.metaData==null) continue;
    					Resources res=pm.getResourcesForApplication(oai.applicationInfo);
					// This second kind of provider ships an XML resource named enginelist instead
					// of a metadata pointer; getIdentifier returns 0 when there is none.
					int ident=res.getIdentifier("enginelist", "xml", oai.applicationInfo.packageName);
					if (ident==0) continue;
    					XmlResourceParser xml=res.getXml(ident);
    					for(int xt=xml.getEventType();xt!=XmlPullParser.END_DOCUMENT;xt=xml.next())
					{
						if(xt!=XmlPullParser.START_TAG) continue;
						if(!xml.getName().equals("engine")) continue;
						int acnt=xml.getAttributeCount();
						String name=null;
						String path=null;
						for(int i=0;i<acnt;i++)
						{
							String aname=xml.getAttributeName(i);
							String aval=xml.getAttributeValue(i);
							if(aname.equals("name")) name=aval;
							else if(aname.equals("filename")) path=aval;
						}
						if((name==null)||(path==null)) continue;
    						// path may become null here; equals then returns false for every
    						// listed file, and the path!=null check below drops the entry.
    						path = findEnginePath(oai, path);
    						// skip binaries already listed by the first provider kind
    						boolean found=false;
						for(int i=0;i<msize;i++) 
						{
							if(files.get(i).equals(path)) 
							{
								found=true;
								break;
							}
						}
						if ((!found)&&(path!=null))
						{
							pos++;
							names.add(name);
							files.add(path);
						}
					}
					xml.close();
    				}
    				catch(Exception ex){}
				engineNames=new String[pos];
				enginePaths=new String[pos];
				for(int i=0;i<pos;i++)
				{
					engineNames[i]=names.get(i);
					enginePaths[i]=files.get(i);
				}
    			}
    			catch(Exception ex){}
    		}
    	}
//-------------------------------------------------------------------------------------------------	
    	private final void sortByName(int skip, String[] names, File[] files)
    	{
    		// Exchange sort in place: for each index from skip on, any later name that compares
    		// smaller is swapped in, with files swapped alongside so the pairs stay aligned.
    		// Indices below skip are untouched, which keeps the two built-ins first.
    		// String.compareTo is case-sensitive, so "b" sorts after "Z".
    		int s=names.length;
    		int i,j;
    		for(i=skip;i<s;i++)
    		{
    			for(j=i+1;j<s;j++)
    			{
    				if(names[i].compareTo(names[j])>0)
    				{
				        String tmp=names[i];
					names[i]=names[j];
					names[j]=tmp;
					File ftmp=files[i];
					files[i]=files[j];
					files[j]=ftmp;	
    				}
    			}
    		}
    	}
//-------------------------------------------------------------------------------------------------	
    	@SuppressLint("DefaultLocale")
	private final void showFileDialog(File folder)
    	{
		try
		{
			// A missing, non-directory or unlistable folder shows no dialog; any exception below
			// is also swallowed.
			if(folder==null) return;
			if(!folder.isDirectory()) return;
	    		File[] children=folder.listFiles();
	    		if(children==null) return;
	    		boolean inc_builtins=(mode==0)||(mode==2)||(mode==3);
	    		int engs=(inc_builtins?engineNames.length:0);
	    		// Sized for the worst case of every child, a parent entry or the two built-ins,
	    		// and all discovered engines; only the first p slots are filled and copied to the
	    		// final arrays.
	    		String[] names=new String[children.length+2+engs];
	    		File[] files=new File[children.length+2+engs];
	   	 	int p=0;
	    		// Browse modes list the parent first as <..>, then subfolders in angle brackets,
	    		// so folders come before files.
	    		if(mode<0)
	    		{
		    		String parent=folder.getParent();
		   		if(parent!=null)
		    		{
		    			names[p]="<..>";
		    			files[p]=new File(parent);
		    			p++;
		    		}
		    		int pos=0;
		    		while(pos<children.length)
		    		{
		    			File f=children[pos++];
		    			if(f.isDirectory())
		    			{
		    				names[p]="<"+f.getName()+">";
		    				files[p]=f;
		    				p++;
		    			}
		    		}
	    		}
	    		else if(inc_builtins)
	    		{
	    			// built-in engine and network socket have no file behind them
	    			names[0]="Chess for Android";
	    			// p is still 0 here, so the built-ins take slots 0 and 1; a null file marks an
	    			// entry with no file behind it.
	    			files[0]=null;
	    			names[1]="Network Socket";
	    			files[1]=null;
	    			p+=2;
	    		}
	    		int pos=0;
	    		while(pos<children.length)
	    		{
	    			File f=children[pos++];
	    			// Modes -2 and below show only names ending in .pgn, in any letter case.
	    			if((mode<=-2)&&(!f.getName().toLowerCase().endsWith(".pgn"))) continue;
	    			// Directories are skipped here: browse modes listed them above and other modes
	    			// do not show them.
	    			if(!f.isDirectory())
	    			{
	    				names[p]=f.getName();
	    				files[p]=f;
	    				p++;
	    			}
	    		}
	    		for(int i=0;i<engs;i++)
	    		{
	    			names[p]=engineNames[i];
	    			files[p]=new File(enginePaths[i]);
	    			p++;
	    		}
	    		displayNames=new String[p];
	    		entries=new File[p];
	    		for(int i=0;i<p;i++)
	    		{
	    			displayNames[i]=names[i];
	    			entries[i]=files[i];
	    		}
	    		// Only modes 0 to 3 are sorted, skipping the built-ins at 0 and 1; both arrays are
	    		// swapped together, so each index still maps to its file.
	    		if ((mode>=0)&&(mode<=3)) sortByName(inc_builtins?2:0, displayNames, entries);
			AlertDialog.Builder dialog=new AlertDialog.Builder(context);
	    		// Modes 1 to 4 show check boxes, and the shown code adds no confirm button, so the
	    		// ticks are acted upon in onCancel.
	    		if (mode>=1)
	    		{
	    			// Starts all false and is updated by the multi-choice onClick as boxes are
	    			// ticked.
	    			checked=new boolean[p];
	    			switch(mode)
	    			{
	    				case 1:dialog.setTitle(R.string.uninstall_eng);break;
	    				case 2:dialog.setTitle(R.string.clear_options);break;
	    				case 3:dialog.setTitle(R.string.eng_invite);break;
	    				case 4:dialog.setTitle(R.string.bulk_install);break;
	    			};
	    			dialog.setMultiChoiceItems(displayNames, checked, this);
	    			dialog.setOnCancelListener(this);
	    		}
	    		else
	    		{
	    			if (mode==0) dialog.setTitle(R.string.import_eng);
	    			else dialog.setTitle(folder.getPath());
	    			// Single-choice list; onClick receives the tapped index into entries.
	    			dialog.setItems(displayNames, this);
	    		}
	    		dialog.show();
    		}
    		catch(Exception ex){}
    	}
//-------------------------------------------------------------------------------------------------	
    	private final void startTournament()
    	{
		// Two or fewer engines start a round robin at once; with three or more the user picks the
		// format. The last argument is true for round robin and false for gauntlet.
		if(selectedPaths.length<=2) listener.startTournament(selectedPaths, selectedPaths.length, true);
    		else 
    		{
    			String[] options={"Round Robin", "Gauntlet"};
    			new AlertDialog.Builder(context).setTitle(R.string.eng_tour).
    				setItems(options, new DialogInterface.OnClickListener()
    				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(which==0) listener.startTournament(selectedPaths, selectedPaths.length, true);
						else if(which==1) showGauntletDialog();	
					}
    				})
    				.show();
    		}
    	}
//-------------------------------------------------------------------------------------------------	
    	private final void showGauntletDialog()
    	{
		new AlertDialog.Builder(context).setTitle("Gauntlet").
			setItems(selectedNames, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// the chosen engine moves to the front
					if((1<=which)&&(which<selectedPaths.length))
					{
						// The chosen engine is swapped with the first, names kept in step; picking
						// A,B,C and choosing 2 gives C,B,A. Choosing index 0 leaves the order
						// unchanged.
						String tpath=selectedPaths[0];
						selectedPaths[0]=selectedPaths[which];
						selectedPaths[which]=tpath;
						String tname=selectedNames[0];
						selectedNames[0]=selectedNames[which];
						selectedNames[which]=tname;
					}
					listener.startTournament(selectedPaths, selectedPaths.length, false);						
				}
			})
			.show();
    	}
//-------------------------------------------------------------------------------------------------	
    	@Override
    	public void onCancel(DialogInterface dialog) 
    	{
    		SharedPreferences.Editor engsEditor=null;
    		SharedPreferences.Editor protEditor=null;
		// checked is created only for modes 1 to 4, the modes that register this cancel listener.
		int s=checked.length;
    		// Modes 1 and 2 edit the engs and prot preference files keyed by engine path; mode 3
    		// sizes the selection arrays to the number of ticks.
    		if(mode<=2)
    		{
			engsEditor=context.getSharedPreferences("engs", Context.MODE_PRIVATE)
				.edit();
			protEditor=context.getSharedPreferences("prot", Context.MODE_PRIVATE)
				.edit();
    		}
    		else if(mode==3)
    		{
    			int sel=0;
    			for(int i=0;i<s;i++) if(checked[i]) sel++;
    			selectedPaths=new String[sel];
    			selectedNames=new String[sel];
    		}
    		int p=0;
    		for(int i=0;i<s;i++)
    		{
    			if(checked[i])
    			{
    				File f=entries[i];
    				String path;
    				// A null entry is a built-in: index 0 maps to the key CfA and any other index
    				// to socket.
    				if(f==null) 
    				{
    					if(i==0) path="CfA";
    					else path="socket";
    				}
    				else path=f.getAbsolutePath();
    				// Mode 1 removes preferences and deletes the file, mode 2 only removes
    				// preferences, mode 3 collects the selection, and mode 4 copies each ticked
    				// file on its own thread.
    				if(mode==1)
    				{
    					try
    					{
	    					engsEditor.remove(path);
	    					protEditor.remove(path);
	    					// Deletes through an rm process; a failure for one entry is swallowed
	    					// and the loop continues with the next.
	    					Runtime.getRuntime().exec(new String[]{"rm", path});
	    					Toast.makeText(context, displayNames[i], Toast.LENGTH_SHORT).show();
    					}
    					catch(Exception ex){}
    				}
    				else if(mode==2)
    				{
    					try
    					{
	    					engsEditor.remove(path);
	    					protEditor.remove(path);
	    					Toast.makeText(context, displayNames[i], Toast.LENGTH_SHORT).show();
    					}
    					catch(Exception ex){}
    				}
    				else if(mode==3)
    				{
    					selectedPaths[p]=path;
    					selectedNames[p++]=displayNames[i];
    				}
    				else new EngineCopier(path);
    			}
    		}
    		// Edits are committed once after the loop; mode 3 then starts the tournament with the
    		// collected selection.
    		if(mode<=2)
    		{
    			engsEditor.commit();
    			protEditor.commit();
    		}
    		else if(mode==3) startTournament();
    	}
//-------------------------------------------------------------------------------------------------	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// A null entry acts only in mode 0, where both built-ins unload the current engine and
		// index 1 also opens the network dialog. A folder reopens the dialog one level in.
		if ((which>=0)&&(which<entries.length))
		{
			File f= entries[which];
			if (f==null)
			{
				if (mode==0) 
				{
					host.unloadEngine(false);
					if (which==1) new NetworkDialog(context, host, 0);
				}
			}
			else if (f.isDirectory()) showFileDialog(f);
			else if (f.isFile())
			{
				String path=f.getAbsolutePath();
				// Mode 0 loads the engine directly, -1 copies it into the engine folder, and -2
				// and below load it as a PGN, passing along a progress dialog that cannot be
				// cancelled.
				if (mode==0) host.loadEngine(path, 0, null, 0);
				else if (mode==-1) new EngineCopier(path);
				else if (mode<=-2) 
				{
					 ProgressDialog pd=ProgressDialog.show(context, path, "Loading....", true, false);
					 new PgnLoader(context, listener, false, path, null, pd, mode);
				}
			}			
		}
	}
//-------------------------------------------------------------------------------------------------	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) 
	{
		// which indexes the same list that checked was sized from, since both come from
		// displayNames.
		checked[which]=isChecked;			
	}
//-------------------------------------------------------------------------------------------------
	// Copies an engine binary into the app's engine folder and makes it executable.
	private class EngineCopier extends Thread
	{
		EngineCopier(String file)
		{
			// start() runs at the end of construction, so path must be set before it.
			path=file; 
			start();
		}
		@Override
		public void run()
		{
			try
			{
				// The destination keeps only the last path segment, so copying a file whose name
				// is already present replaces the earlier copy.
				int p=path.lastIndexOf('/');
				String fileName=path.substring(p+1);
				String dest="/data/data/com.google.android.chess/eng/"+fileName;
		 		File dir=new File("/data/data/com.google.android.chess/eng/");
		 		dir.mkdirs();
    				try(BufferedInputStream in=new BufferedInputStream(new FileInputStream(path), 65536);
    				    BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(dest), 65536))
    				{
    					while(true)
    					{
    						// Copies one byte per call; the 64 KB buffers keep this from becoming
    						// one system call per byte. try-with-resources closes both streams
    						// before chmod runs.
    						int c=in.read();
    						if(c==-1) break;
    						out.write(c);
    					}
    				}
    				// Mode 700 lets only the owner read, write and execute; a failure in copy or
    				// chmod skips the installed message.
    				Runtime.getRuntime().exec(new String[]{"chmod", "700", dest});
    				listener.showInstalledMessage(fileName);
			}
			catch(Exception ex){}
		}
		private String path;
	}
//-------------------------------------------------------------------------------------------------	
   
	private Context context;
    	/**
    	 * Parallel to displayNames; a null slot is a built-in entry.
    	 */
    	private File[] entries;
    	private String[] displayNames;
   	private boolean[] checked;
    	private ChessBoardView listener;
    	private ChessEngine host;
    	// 4 bulk install, 3 tournament, 2 clear options, 1 uninstall, 0 import, negative: browse storage
    	private int mode;
    	/**
    	 * Shared by every instance and filled once by loadEngines.
    	 */
    	private static String[] engineNames=null;
    	private static String[] enginePaths=null;
    	private String[] selectedPaths;
    	private String[] selectedNames;
//-------------------------------------------------------------------------------------------------
}
