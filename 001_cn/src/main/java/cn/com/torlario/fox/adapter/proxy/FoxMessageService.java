/*
 * Turns an incoming Message into a servlet-style HTTP request, runs it synchronously through the
 * application's handler, and returns the result through the callback context. Prefixed message
 * headers supply the method, the path and the other request headers. The path is placed under a
 * fixed context path on a local URL. Response headers get the prefix again, and a statusCode
 * header is added before the callback.
 */
package cn.com.torlario.fox.adapter.proxy;

import cn.com.torlario.fox.adapter.http.FXHttpServletRequest;
import cn.com.torlario.fox.adapter.http.FXHttpServletResponse;
import cn.com.torlario.fox.adapter.http.FXServletInputStream;
import cn.com.torlario.fox.adapter.proxy.utils.ExtHeaderParser;
import cn.com.torlario.fox.server.CallbackContext;
import cn.com.torlario.fox.server.IMessageService;
import cn.com.torlario.fox.server.Message;
import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.ProtocolConstants;

import java.io.File;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoxMessageService implements IMessageService,ProtocolConstants {
	private static Logger logger = LoggerFactory.getLogger(FoxMessageService.class);
	private File root;

	public FoxMessageService(File root) {
		this.root = root;
	}

	@Override
	public void run(String source, Message message, CallbackContext context) throws Exception {
		Map<String, String> extHeaders = ExtHeaderParser.getRequestHeaders(message);
		String method = extHeaders.remove("Method");//获取请求方法
		String path = extHeaders.remove("Path");//获取请求路径
		String contextPath = "zuul";
		URL url = null;
		String urlString = null;
		// Example: path "/api/x" gives ".../zuul/api/x"; "api/x" gets the slash inserted and gives
		// the same URL.
		if(path.startsWith("/")){
			urlString = String.format("http://127.0.1.1:3160/%s%s", contextPath, path);
		}
		else{
			urlString = String.format("http://127.0.1.1:3160/%s/%s", contextPath, path);
		}
		url = new URL(urlString);
		logger.info("请求url======================" + urlString + "==========================");
		// A missing body becomes an empty array, so the Content-Length below is 0.
		byte[] bytes = message.getData() == null ? new byte[0] : (byte[]) message.getData();//获取请求数据
		logger.info("请求报文内容======================" + new String(bytes) + "==========================");
		FXServletInputStream inputStream = new FXServletInputStream(bytes);//请求报文
		// Content-Length is set from the actual body size, replacing any value supplied in the
		// headers.
		extHeaders.put("Content-Length", String.valueOf(bytes.length));//请求内容长度
		FXHttpServletRequest request = new FXHttpServletRequest(method, contextPath, url, extHeaders, inputStream,
				root);
		
		// Keeps everything before the last "/", e.g. "a/b/c" becomes "a/b", and stores it as the
		// client identifier.
		source = source.substring(0, source.lastIndexOf("/"));
		//客户端标识
		request.setAttribute(Constants.ClientId, source);
        // 创建响应
		FXHttpServletResponse response = new FXHttpServletResponse();
		FoxDispatcher dispatcher = new FoxDispatcher();
		dispatcher.dispatch(request, response);
		Map<String, String> rspHeaders = ExtHeaderParser.getResponseHeaders(response);
		Message rspMessage = new Message();
		for (Map.Entry<String, String> entry : rspHeaders.entrySet()) {
			// Example: response header "Content-Type" goes back as "H-Content-Type".
			String extKey = String.format("%s%s", Constants.ExPrefix, entry.getKey());
			rspMessage.addHeader(extKey, entry.getValue());
		}
		rspHeaders = rspMessage.getHeaders();
		byte[] rspData = response.getData();
		//请求错误
		if (rspData.length == 0 && response.getStatus() / 100 != 2) {
			rspHeaders.put("statusCode",String.valueOf(400));
			context.callback(rspHeaders, "not find route", ContentType.String_UTF8);
			return;
		} 

		//返回数据
		logger.info("返回报文内容======================" + new String(rspData) + "==========================");
		//返回状态码
		int statusCode = response.getStatus();
		// The real status is forwarded here even when it is not 2xx, as long as a body exists.
		rspHeaders.put("statusCode",String.valueOf(statusCode));
		//返回类型写死为二进制
		context.callback(rspHeaders, rspData, ContentType.Binary_Array);
	}
}
