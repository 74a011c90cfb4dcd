/*
 * Sends POST requests through one lazily built Apache HttpClient that shares a single cookie
 * store, retrying once with credentials after a 401. doRequest resolves the URL, copies params
 * into request headers, reports progress to an optional HttpMessageWriter and returns a Bundle
 * with code, content and hostName. doRequestImage streams a response body into a file only when
 * that file does not yet exist. getAuthenticatInfo builds the credential header from the account
 * name, password and type held by CMRead, and doExecute adds it to the same HttpPost so the next
 * execute carries it.
 */
package com.netease.plugin.cmread.http;

import android.os.Bundle;

import com.netease.plugin.cmread.CMRead;
import com.netease.plugin.cmread.util.HelpUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.io.HttpMessageWriter;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CMReadHttpEngine {
	
	/**
	 * Group 1 is the realm and group 2 the nonce; realm must appear before nonce, e.g. Digest
	 * realm="r", nonce="n" yields r and n.
	 */
	private static final String PRIS_AUTHENTICATE_REGEX = "Digest\\s*realm=\"([^\"]+)\".*nonce=\"([^\"]+)\"";
	
	/**
	 * Compared against CMRead's account type: 0 and 1 get a hashed response, while every other
	 * value, including undefined ones such as 4, sends the password unchanged.
	 */
	private static final int ACCOUNT_TYPE_DEFAULT = 0;
	private static final int ACCOUNT_TYPE_MOBILE = 1;
	private static final int ACCOUNT_TYPE_SINA = 2;
	private static final int ACCOUNT_TYPE_TENCENT = 3;
	private static final int ACCOUNT_TYPE_WEIXIN = 5;
	
	private static final String H_WWW_AUTHENTICATE = "WWW-Authenticate";
	private static final String H_PRIS_WWW_AUTHENTICATE = "PRIS-WWW-Authenticate";
	private static final String H_AUTHORIZATION_KEY = "Authorization";
	private static final String H_PRIS_AUTHORIZATION_KEY = "PRIS-Authorization";
	
	private static CMReadHttpEngine mInstance = null;
	
	/**
	 * Registers http on port 80 and https on port 443, and is handed to the connection manager in
	 * buildHttpClient.
	 */
	private SchemeRegistry mSchReg = new SchemeRegistry();
	/**
	 * Lives as long as the engine, so cookies carry over between requests until clearCookieStore
	 * empties it.
	 */
	private CookieStore mCookieStore;
	private HttpClient mHttpClient;
	
	private CMReadHttpEngine() {
		mSchReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		mSchReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		mCookieStore = new BasicCookieStore();
	}
	
	/**
	 * Connect timeout 20 s, read timeout 60 s; expect-continue is off so the POST goes out without
	 * waiting for a 100 Continue reply.
	 */
	private HttpClient buildHttpClient() {
		HttpParams param = new BasicHttpParams();
			
		//超时设置
		HttpConnectionParams.setConnectionTimeout(param, 20000);
		HttpConnectionParams.setSoTimeout(param, 60000);
		HttpConnectionParams.setSocketBufferSize(param,8192);
		
		HttpProtocolParams.setUseExpectContinue(param, false);
		HttpProtocolParams.setVersion(param, HttpVersion.HTTP_1_1);
				
		ClientConnectionManager clientConMgr = new ThreadSafeClientConnManager(param, mSchReg);	
		DefaultHttpClient client = new DefaultHttpClient(clientConMgr, param);
		client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);
		client.setCookieStore(mCookieStore);
		
		return client;
	}
	
	/**
	 * Executes once; on a 401 it attaches the credential header to hPost but still returns the 401
	 * response, leaving any retry to the caller. addHeader appends, so each 401 adds another
	 * header to the same request.
	 */
	private HttpResponse doExecute(HttpPost hPost, HttpContext hContext) throws IOException {
		if(mHttpClient==null) {
			mHttpClient = buildHttpClient();
		}
		
		HttpResponse hResp = mHttpClient.execute(hPost, hContext);
		if(hResp.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
			String[] hAuth = getAuthenticatInfo(hResp);
			if(hAuth!=null)
				hPost.addHeader(hAuth[0], hAuth[1]);
			return hResp;
		}
		else {
			return hResp;
		}
	}
	
	/**
	 * Progress is passed as a fake response with status 0 carrying one header; write failures are
	 * swallowed so reporting never aborts a request.
	 */
	private void doNotifyContentLength(HttpMessageWriter hWriter, long contentLength) {
		if(hWriter!=null) {
			StatusLine sLine = new BasicStatusLine(HttpVersion.HTTP_1_1, 0, null);
			HttpResponse hResp = new BasicHttpResponse(sLine);
			hResp.setHeader("Content-Length", String.valueOf(contentLength));
			try {
				hWriter.write(hResp);
			} catch (IOException e) {
			} catch (HttpException e) {
			}
		}
	}
	
	private void doNotifyCurrentPercent(HttpMessageWriter hWriter, int currentPercent) {
		if(hWriter!=null) {
			StatusLine sLine = new BasicStatusLine(HttpVersion.HTTP_1_1, 0, null);
			HttpResponse hResp = new BasicHttpResponse(sLine);
			hResp.setHeader("Current-Percent", String.valueOf(currentPercent));
			try {
				hWriter.write(hResp);
			} catch (IOException e) {
			} catch (HttpException e) {
			}
		}
	}
	
	private void doNotifySizeIncrease(HttpMessageWriter hWriter, int sizeIncrease) {
		if(hWriter!=null) {
			StatusLine sLine = new BasicStatusLine(HttpVersion.HTTP_1_1, 0, null);
			HttpResponse hResp = new BasicHttpResponse(sLine);
			hResp.setHeader("Increase-Size", String.valueOf(sizeIncrease));
			try {
				hWriter.write(hResp);
			} catch (IOException e) {
			} catch (HttpException e) {
			}
		}
	}
	
	/**
	 * Returns {header name, header value}, or null when neither challenge header is usable.
	 */
	private String[] getAuthenticatInfo(HttpResponse hResp) {
		String username = CMRead.getInstance().getAccountName();
		String password = CMRead.getInstance().getAccountPassword();
		int accountType = CMRead.getInstance().getAccountType();
		
		Header hPris = hResp.getFirstHeader(H_PRIS_WWW_AUTHENTICATE);
		if(hPris!=null && hPris.getValue()!=null) {
			Pattern pris_auth = 
					Pattern.compile(PRIS_AUTHENTICATE_REGEX);
			Matcher matcher = pris_auth.matcher(hPris.getValue());
			if(matcher.find()) {
				String realm = matcher.group(1);
				String nonce = matcher.group(2);
					
				try {
					String authCode = null;
					switch(accountType) {
					case ACCOUNT_TYPE_DEFAULT:
					case ACCOUNT_TYPE_MOBILE:
						// Response is hex(md5(user:realm:nonce) XOR md5(password)); both digests
						// are 16 bytes, giving a 32-character code. digest() resets md, so reusing
						// it for y starts from a clean state.
						MessageDigest md = MessageDigest.getInstance("MD5");
						//X = md5(userName:realm:nonce)
						byte[] x = md.digest((username+":"+realm+":"+nonce).getBytes());
						//Y = md5(password)
						byte[] y = md.digest((password).getBytes());
						byte[] z = new byte[x.length];
						//Z = X xor Y
						for(int i=0;i<x.length;i++) {
							z[i] = (byte) (x[i]^y[i]);
						}
						authCode = new String(HelpUtils.hexEncode(z));
						break;
					case ACCOUNT_TYPE_SINA:
					case ACCOUNT_TYPE_TENCENT:
					case ACCOUNT_TYPE_WEIXIN:
						authCode = password;
						break;
					default:
						authCode = password;
						break;
					}

					// The accountType field lets the server know which branch produced the
					// response value.
					StringBuilder hAuth = new StringBuilder();
					hAuth.append("Digest username=\"").append(username).append("\"")
						.append(", realm=\"").append(realm).append("\"")
						.append(", nonce=\"").append(nonce).append("\"")
						.append(", response=\"").append(authCode).append("\"")
						.append(", accountType=\"").append(accountType).append("\"");

					return new String[]{H_PRIS_AUTHORIZATION_KEY, hAuth.toString()};
				} catch(Exception e) {
					// Any failure here falls through to the Basic check below rather than
					// aborting.
					e.printStackTrace();
				}
			}
		}
		
		// Also reached when a PRIS header was present but did not match the pattern.
		if(hResp.getFirstHeader(H_WWW_AUTHENTICATE)!=null) {
			String auth = HelpUtils.base64Encode(username+":"+password);
			return new String[]{H_AUTHORIZATION_KEY, "Basic "+auth};
		}
		
		return null;
	}
	
	/**
	 * Created on first call and reused afterwards, so all callers share the client and cookies.
	 */
	public static CMReadHttpEngine getInstance() {
		if(mInstance==null) {
			mInstance = new CMReadHttpEngine();
		}
		return mInstance;
	}

	public void clearCookieStore() {
		if(mCookieStore!=null)
			mCookieStore.clear();
	}
	
	/**
	 * Returns null when the response has no entity or on any exception; writerObj is used only if
	 * it is an HttpMessageWriter.
	 */
	public Bundle doRequest(Object writerObj, String baseurl, HashMap<String, String> params) {
		
		String url = null;
		// Absolute URLs are used as given; anything else is appended directly to the base domain
		// with no separator added.
		if(baseurl.startsWith("http://") || baseurl.startsWith("https://"))
			url = baseurl;
		else
		url = CMRead.getInstance().getBaseDomain() + baseurl;
		
		//开始构建HttpPost
		HttpPost hPost = new HttpPost(url);
	    // Params become HTTP headers, not a form body; the POST carries no entity.
	    if(params!=null) {
	    	for(String key : params.keySet()) {
	    		hPost.addHeader(key, params.get(key));
	    	}
	    }

	    ByteArrayOutputStream outStream = null;
	    InputStream inStream = null;
    	try {
    		HttpMessageWriter writer = null;
    		if(writerObj!=null && writerObj instanceof HttpMessageWriter)
    			writer = (HttpMessageWriter)writerObj;
    		
    		Bundle resultBundle = new Bundle();
    		
    		// 30 percent is reported before the network call starts.
    		doNotifyCurrentPercent(writer, 30);
    		HttpContext hContext = new BasicHttpContext();
			HttpResponse hResp = doExecute(hPost, hContext);
			int statusCode = hResp.getStatusLine().getStatusCode();
			// Consuming the entity releases the pooled connection before the retry; a second 401
			// is not retried again.
			if(statusCode==HttpStatus.SC_UNAUTHORIZED) {
				//再试一次，此时已带上认证头
				EntityUtils.consume(hResp.getEntity());
				hResp = doExecute(hPost, hContext);
				statusCode = hResp.getStatusLine().getStatusCode();
			}
			
			// hContext is shared by both executes, so this is the target recorded by the last one.
			HttpHost hTarget = (HttpHost) hContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			if(hTarget!=null) {
				resultBundle.putString("hostName", hTarget.getHostName());
			}
	    		    		
			HttpEntity hEntity = null;
			   		
			hEntity = hResp.getEntity();
			if(hEntity!=null) {
				// May be -1 when the server sends no length; it is passed on unchanged.
				long contentLength = hEntity.getContentLength();
				doNotifyContentLength(writer, contentLength);
    			
				inStream = hEntity.getContent();
					
				BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
				StringBuilder sb = new StringBuilder();
				String tmpLine;
				// readLine drops line terminators and each line gets "\n" back, so CRLF becomes
				// LF; the size reported counts characters of the line without its terminator.
				while((tmpLine=bReader.readLine())!=null) {
					sb.append(tmpLine + "\n");
					doNotifySizeIncrease(writer, tmpLine.length());
				}
				
				if(statusCode==HttpStatus.SC_OK) {
					resultBundle.putInt("code", HttpStatus.SC_OK);
					resultBundle.putString("content", sb.toString());
				}
				else {
					// A non-200 body must be JSON; otherwise the exception makes the method return
					// null. A missing resCode gives 0 and a missing resDesc gives an empty string.
					JSONObject jResultObj = new JSONObject(sb.toString());
					resultBundle.putInt("code", jResultObj.optInt("resCode"));
					resultBundle.putString("content", jResultObj.optString("resDesc"));
				}
			}
			else {
				return null;
			}
			
			return resultBundle;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(inStream!=null) {
				try { inStream.close(); } catch(IOException e) {}
			}
			if(outStream!=null) {
				try { outStream.close(); } catch(IOException e) {}
			}
		}
	}
	
	/**
	 * Returns true at once if the file already exists, without checking its contents; parent
	 * directories are created as needed.
	 */
	public boolean doRequestImage(String url, String filePath) {
		File tmpFile = new File(filePath);
		if(!tmpFile.exists()) {
			File parentPath = tmpFile.getParentFile();
			if(!parentPath.exists())
				parentPath.mkdirs();

			HttpPost hPost = new HttpPost(url);
			InputStream inStream = null;
			OutputStream outStream = null;
			try {
				HttpContext hContext = new BasicHttpContext();
				HttpResponse hResp = doExecute(hPost, hContext);
		    		
				int statusCode = hResp.getStatusLine().getStatusCode();
				HttpEntity hEntity = hResp.getEntity();
				// Only a 200 with a body writes the file; other statuses leave no file behind.
				if(hEntity!=null && statusCode==HttpStatus.SC_OK) {
					inStream = hEntity.getContent();
						
					tmpFile.createNewFile();
					outStream = new FileOutputStream(tmpFile);
	    		
					// Copies in 1024-byte chunks until read returns -1.
					byte[] buf = new byte[1024];
					int c = -1;
					while((c=inStream.read(buf))!=-1) {
						outStream.write(buf, 0, c);
					}
	    		
					// The finally block still closes both streams after this return.
					return true;
				} else {
					EntityUtils.consume(hEntity);
					return false;
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Removes a partially written file so a later call does not see it as already
				// downloaded.
				tmpFile.delete();
				return false;
			} finally {
				if(inStream!=null) {
					try { inStream.close(); } catch(IOException e) { e.printStackTrace(); }
				}
				if(outStream!=null) {
					try { outStream.close(); } catch(IOException e) { e.printStackTrace(); }
				}
			}
		} else {
			return true;
		}
		
	}
}
