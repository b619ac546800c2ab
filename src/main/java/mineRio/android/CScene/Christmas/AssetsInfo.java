/*
 * Reads template metadata from Info.xml in the app's assets and finds the template sets among the
 * asset files, then copies assets out to the filesystem on request. The constructor fills the
 * public metadata fields first and then scans the top level of the assets for complete sets. Each
 * set is a base name that has an .xml, a .png and an _ef.jpg file. The base names are kept in a
 * list that callers read by index. CopyFile and getStreamFromFile give access to any asset by its
 * path.
 */
package mineRio.android.CScene.Christmas;

import android.content.Context;
import android.content.res.AssetManager;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AssetsInfo
{
	private Context mContext;
	/**
	 * Base names without the .xml extension. The list is filled once, in the constructor, in the
	 * order AssetManager.list returns the file names.
	 */
	private ArrayList <String>mBaseFileList;
	private	AssetManager mAssManager;
	
	private final String TAG = "GSceneInstall";
	
	/**
	 * These must equal the element names in Info.xml: a root named info with each value as a
	 * direct child element.
	 */
	private final String tag_root		= "info";
	private final String tag_name		= "name";
	private final String tag_name_cn	= "name_cn";
	private final String tag_path		= "path";
	private final String tag_desc		= "desc";
	private final String tag_author		= "author";
	private final String tag_ver		= "ver";
	
	/**
	 * The value "test" stays only if GetInfo throws before it assigns a field. A tag that is
	 * absent from the file leaves the field null, because the map lookup still runs.
	 */
	public String mTag_TypeName = "test";
	public String mTag_TypePath = "test";
	public String mTag_Desc = "test";
	public String mTag_Author = "test";
	public String mTag_Ver = "test";
	
	public AssetsInfo(Context context)
	{
		mContext = context;
		mAssManager = mContext.getAssets();
		mBaseFileList = new ArrayList<String>();
		// Both steps read through mAssManager, so it must be set before they run.
		GetInfo();
		GetValidTemplateFiles();
	}
    
	private void LogI(String OutString)
	{
			Log.i(TAG, OutString);
	}
	
	private void LogI(int nCount)
	{
		LogI(Integer.toString(nCount));
	}
	
	private void LogI(String OutString,int nCount)
	{
		LogI(OutString + ":" + Integer.toString(nCount));
	}

	private void LogI(String OutString,String Value)
	{
		LogI(OutString + ":" + Value);
	}
	
	private void GetInfo()
	{
		try
		{
			final String strFileName = "Info.xml";
			final Map<String,String> myInfo = new HashMap<String, String>();
			readXMLFile(strFileName,myInfo);
			
			// Only a default locale exactly equal to zh_CN or to plain zh picks name_cn. For
			// example, zh_TW falls through to name.
			Locale locale = Locale.getDefault();
			if(locale.equals( Locale.CHINA) || 
			        locale.equals(Locale.CHINESE))
			{
				mTag_TypeName = myInfo.get(tag_name_cn);
			}
			else
			{
				mTag_TypeName = myInfo.get(tag_name);
			}
				
			mTag_TypePath  = myInfo.get(tag_path);
			mTag_Desc = myInfo.get(tag_desc);
			mTag_Author = myInfo.get(tag_author);
			mTag_Ver = myInfo.get(tag_ver);
		}
		catch (Exception e) 
		{
		}
	}
	
    /**
     * One end-text listener is registered per tag before the parse starts, so each finished
     * element stores its text in myInfo and a repeated tag overwrites the earlier value. A failed
     * parse is only logged, which can leave the map partly filled.
     */
    private void readXMLFile(String xmlFile,final Map<String,String> myInfo)
    {
       LogI("read xml");
    	
       RootElement root = new RootElement(tag_root);

       GetXmlProperty(root,tag_name, myInfo);
       GetXmlProperty(root,tag_name_cn, myInfo);
       GetXmlProperty(root,tag_path, myInfo);
       GetXmlProperty(root,tag_desc, myInfo);
       GetXmlProperty(root,tag_author, myInfo);
       GetXmlProperty(root,tag_ver, myInfo);
       
        InputStream ins = null;
        try
        {
           SAXParserFactory spf = SAXParserFactory.newInstance();
           // android.sax matches elements by namespace URI and local name, and the reader reports
           // local names reliably only when it is namespace aware.
           spf.setNamespaceAware(true);
           SAXParser sp = spf.newSAXParser();
           
           XMLReader xr = sp.getXMLReader();
           xr.setContentHandler(root.getContentHandler());
           

           ins =  mAssManager.open(xmlFile);
         
           InputSource is = new InputSource(ins);
           xr.parse(is);
        }
        catch(Exception e)
        {
           Log.e(TAG,xmlFile+":"+ e.toString());
        }
        finally
        {
           // Closing in finally releases the asset stream whether or not the parse succeeded.
           try { if(ins != null) ins.close(); } catch(IOException e) {}
        }
    }
    
    private void GetXmlProperty(RootElement root,final String tag,final Map<String,String> myInfo)
    {
    	// getChild without a namespace matches only unqualified elements directly under the root.
    	Element element = root.getChild(tag);
    	element.setEndTextElementListener(new EndTextElementListener(){   
                   public void end(String body) 
                   {   
                	   myInfo.put(tag, body);
                	   LogI(tag,body);
                   }
        });
    }
    
	private void GetValidTemplateFiles()
	{
		try 
		{
			// Listing "" returns only the top level of the assets, so subfolders are never
			// scanned.
			String[] arrAllList = mAssManager.list("");
			if(arrAllList != null)
			{
				int iCount = arrAllList.length;
				for(int i = 0; i < iCount; i++)
				{
					String strBaseFile = arrAllList[i];
					boolean bIsXML = strBaseFile.toLowerCase().endsWith(".xml");
					if(bIsXML)
					{
						//去除basefile的扩展名
						strBaseFile = strBaseFile.substring(0, strBaseFile.length()-4);
						boolean bValid = IsValidTemplateFile(strBaseFile, arrAllList);
						if(bValid)
						{
							mBaseFileList.add(strBaseFile);
							Log.i(TAG, strBaseFile);
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Both sides are compared in lower case, so "Tree" matches "tree.png" and "TREE_EF.JPG". The
	 * loop stops once both companion files are found. Info.xml itself counts as a set only if
	 * Info.png and Info_ef.jpg also exist.
	 */
	private boolean IsValidTemplateFile(String strBaseFile,String[] arrAllList)
	{
		String strPngFile = strBaseFile.toLowerCase() + ".png";
		String strJpgFile = strBaseFile.toLowerCase() + "_ef.jpg";
		
		int iCount = arrAllList.length;
		boolean bPngExt = false;
		boolean bJpgExt = false;
		for(int i = 0; i < iCount; i++)
		{
			String strFileName = arrAllList[i].toLowerCase();
			if(strFileName.equals(strPngFile))
			{
				bPngExt = true;
			}
			
			if(strFileName.equals(strJpgFile))
			{
				bJpgExt = true;
			}
			
			if(bPngExt && bJpgExt)
			{
				break;
			}
		}		
		return bPngExt && bJpgExt;
	}
	
	//Copy Asset file to sdcard
	public boolean CopyFile(String strSrcFile,String strDstFile)
	{
		boolean bOK = true;
		InputStream is = null;
		FileOutputStream fos = null;
		try 
		{
			//create input stream from asset file
			is = mAssManager.open(strSrcFile);
			File dstFile = new File(strDstFile);
			// Any existing destination is deleted first, so the copy replaces the old file rather
			// than appending to it.
			if(dstFile.exists())
			{
				dstFile.delete();
			}
			//creat fileoutputstream to write asset file to sdcard
			fos = new FileOutputStream(strDstFile);
			
			byte[] buffer = new byte[4096];
			int count = 0;
			// Copies in 4 KB chunks until read returns -1 at end of stream.
			while((count = is.read(buffer)) != -1)
			{
				fos.write(buffer, 0, count);
			}
			
			//flush and close the stream
			fos.flush();
			fos.close();
			is.close();
			
			buffer = null;
			System.gc();
		} 
		catch (Exception e) 
		{
			bOK = false;
		}
		finally
		{
			// This covers the exception path. On success the streams were already closed, and
			// closing a closed stream again has no effect.
			try { if(fos != null) fos.close(); } catch(IOException e) {}
			try { if(is != null) is.close(); } catch(IOException e) {}
		}
		
		return bOK;
	}

	public int getCount() {
		return mBaseFileList.size();
	}
	
	/**
	 * An out-of-range index returns null instead of throwing; InstallOne checks for that null.
	 */
	public String getBaseName(int Index)
	{
		if(Index >= 0 && Index < mBaseFileList.size())
		{
			return mBaseFileList.get(Index);
		}else
		{
			return null;
		}
	}
	
	/**
	 * Returns null when the asset cannot be opened. The caller owns a returned stream and must
	 * close it.
	 */
	public InputStream getStreamFromFile(String strFileName)
	{
		InputStream ins = null;
		try
		{	
			ins =  mAssManager.open(strFileName);
		}catch(IOException ex)
		{	
		}
		return ins;
	}
}
