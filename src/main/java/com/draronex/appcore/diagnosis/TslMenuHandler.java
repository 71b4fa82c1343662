/*
 * Reads a path to a JSON file of TSL menus from the packet body and loads the file. It translates
 * each menu's title and description through the cloud translation service and sends the result
 * with code 44. The last successful translation is cached, keyed by a hash of the request, so an
 * identical request skips the network call. User input is answered by writing the key as the
 * selected index into the stored request and sending it back, with typed text encoded into the
 * body for key 65530.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.message.TSLMenuMessage;
import com.draronex.appcore.diagnosis.message.TSLMenuMessage.TSLMenu;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.TranslateParameter;
import com.draronex.dcloud.models.TranslateResult;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.files.FileUtils;
import app.comm.channel.FilePacket;

import java.io.File;
import java.util.ArrayList;

public final class TslMenuHandler extends BaseProcessor // TSL菜单处理
{
	public FilePacket request;
	/**
	 * Hash of the last translation request that succeeded; it is paired with cachedMenus.
	 */
	public String lastTranslateKey;
	public TSLMenu[] cachedMenus;
	
	public TslMenuHandler(DiagnosisController context, int messageIndex)
	{
		super(context, messageIndex);
	}

	@Override
	public void onStart(int model)
	{

	}

	@Override
	public void onStop(int model)
	{

	}

	@Override
	public void handleMessage(DAVMServiceClient davm, FilePacket r, DAVMNotification notification)
	{
		this.request = r;
		
		String title = r.getHeader().getTitle();

		ByteReader reader = new ByteReader();
		reader.data = r.getBody();
		reader.position = r.getBodyIndex();
		
		TSLMenuMessage msg = new TSLMenuMessage();
		msg.title = title;
		
		String filePath = reader.readString("UTF-8");
		// An empty path or a missing file returns without sending anything, so the UI receives no
		// menu for this packet.
		if(TextUtils.isEmpty(filePath))
			return;
		
		File file = new File(filePath);
		if(!file.exists())
			return;
		
		try
		{
			String menuJsonString = FileUtils.readText(file, "UTF-8");
			// The anonymous TypeReference subclass keeps the array element type, so fastjson
			// builds TSLMenu objects.
			TSLMenu[] menus = JSON.parseObject(menuJsonString, new TypeReference<TSLMenu[]>() {});
			menus = translateMenus(menus); // 翻译菜单
			msg.menus = menus;
			
			this.context.message.setBody(msg.toString());
			this.context.message.setCode(44);
			this.context.flushMessage();
		}
		catch(Exception e)
		{
			// A parse, read or translation error is printed and nothing is sent.
			e.printStackTrace();
		}
	}

	@Override
	public void handleDummyMessage(DavmClient davm, FilePacket request, DummyDAVMNotification notification)
	{
		this.handleMessage(null, request, null);
	}

	@Override
	public boolean onUserInput(UserInput input)
	{
		// 读取输入内容
		String[] values = input.values;
		final int key = input.key;
		
		// Only key 65530 with at least one value replaces the body with the first value. A null
		// encoding becomes a single zero byte.
		if(key == 65530 && values != null && values.length > 0)
		{
			String culture = this.context.settings.getUserProfile().getCulture();
			byte[] encoded = BaseProcessor.encodeString(values[0], culture);
			if(null == encoded)
				encoded = new byte[] {0};
			this.request.setBody(encoded);
		}
		
		// The key goes into the selected index for every key, including 65530 and 65532.
		this.request.getHeader().getFixedHeader().setSelectedIndex(input.key);
		
		this.request.writeTo(this.context.buffer);
		DiagnosisUtils.stampTime(this.context.parameter);
		
		// 回复到对方
		DiagnosisUtils.sendContent(this.context.buffer, this.context.parameter, this.context);
		return true;
	}
	
	/**
	 * Returns either the cached array, the same array translated in place, or the same array
	 * unchanged if translation fails.
	 */
	public TSLMenu[] translateMenus(TSLMenu[] menus)
	{
		if(menus == null || menus.length == 0)
			return menus;
		
		TranslateParameter parameter = new TranslateParameter();
		parameter.transKeys = new ArrayList<String>();
		// Keys are added in pairs, title then description, so result 2i is menu i's title and 2i+1
		// is its description. For example, 3 menus need exactly 6 values.
		for(TSLMenu menu : menus) // 从每个菜单实体中取出标题和描述添加到待翻译列表中
		{
			parameter.transKeys.add(menu.title);
			parameter.transKeys.add(menu.description);
		}
		parameter.originLang = "en-US";
		parameter.destLang = this.context.settings.getUserProfile().getCulture();
		parameter.category = "TESLA";
		// The hash covers the whole parameter, so the same texts, target culture and category hit
		// the cache.
		String requestKey = FileUtils.md5String(JSON.toJSONString(parameter)); // 获取此次翻译请求的唯一值
		
		// 服务器翻译菜单内容
		if(!TextUtils.isEmpty(this.lastTranslateKey)
				&& !TextUtils.isEmpty(requestKey) 
				&& requestKey.equals(this.lastTranslateKey)
				&& this.cachedMenus != null)
		{
			Log.i("---TSL---", "use last request translate result.");
			// The cached array is returned instead of the newly parsed one, which is discarded.
			return this.cachedMenus;
		}
		
		// A new client is made per call, and the call returns its result directly, so this thread
		// waits for the network.
		NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(this.context.settings.getModelProfile().getCloudPadServiceUri());
		OperatingResult opResult = netPadCloudAuthService.getTransResults(parameter);
		if(opResult.isSuccess() && opResult.Result != null)
		{
			TranslateResult translateResult = (TranslateResult) opResult.Result;
			String[] transValues = translateResult.transValues;
			// Results are applied only when their count is exactly twice the menu count.
			// Otherwise, or if the call fails, the untranslated menus are returned and the cache
			// keeps its old entry.
			if(transValues != null 
					&& transValues.length > 0
					&& transValues.length == menus.length * 2)
			{
				for(int i = 0; i < menus.length; i++)
				{
					menus[i].title = ((TranslateResult) opResult.Result).transValues[i * 2];
					menus[i].description = ((TranslateResult) opResult.Result).transValues[i * 2 + 1];
				}
				this.lastTranslateKey = requestKey;
				this.cachedMenus = menus;
				Log.i("---TSL---", "request new translate result.");
				return menus;
			}
		}
		Log.i("---TSL---", "request new translate result error.");
		return menus;
	}
}
