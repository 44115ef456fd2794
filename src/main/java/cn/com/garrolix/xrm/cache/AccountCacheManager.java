/*
 * Keeps up to five saved account records in one preference entry, stored as JSON keyed by account
 * name. listAccountCache parses that entry, and setAccountCache stamps a record with the current
 * time, merges it in, trims the oldest through ensureCacheSize and writes the whole map back.
 */
package cn.com.garrolix.xrm.cache;

import android.content.Context;

import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.xrm.util.PreferenceUtils;

import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountCacheManager {
	/** 保存最多5个账号缓存 **/
	private static final int MAX_CACHE_LENGTH = 5;
	private static final String CACHE_KEY = "account_caches";

	/** 获取所有账号缓存，key为账号 **/
	public static Map<String, AccountCache> listAccountCache(Context ctx) {
		Map<String, AccountCache> map = new LinkedHashMap<String, AccountCache>(MAX_CACHE_LENGTH);
		if (ctx == null) {
			return map;
		}

		try {
			String data = PreferenceUtils.getString(ctx, CACHE_KEY);
			// If parsing throws, map keeps the empty map built above, so callers get an empty map
			// rather than null.
			map = JsonUtils.parseObject(data, new TypeReference<Map<String, AccountCache>>() {});
			if (map == null) {
				map = new LinkedHashMap<>(MAX_CACHE_LENGTH);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/** 为指定账号保存一条缓存 **/
	public static void setAccountCache(Context ctx, AccountCache accountCache) {
		if (ctx == null) {
			return;
		}

		try {
			accountCache.setCreateTime(new Date());
			Map<String, AccountCache> map = listAccountCache(ctx);
			// A null or empty account is not stored, but the map read above is still written back
			// unchanged.
			if (accountCache.getAccount() != null && !"".equals(accountCache.getAccount())) {
				// Putting an existing account replaces its record, so the size grows only for a
				// new account and one removal keeps it at five.
				map.put(accountCache.getAccount(), accountCache);
				ensureCacheSize(map);
			}

			PreferenceUtils.setString(ctx, CACHE_KEY, JsonUtils.toJSONString(map));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 清除账号缓存 **/
	public static void clearCache(Context ctx) {
		PreferenceUtils.remove(ctx, CACHE_KEY);
	}

	/** 移除最早的缓存，保持缓存数量不多于5 **/
	private static void ensureCacheSize(Map<String, AccountCache> map) {
		if (map.size() > MAX_CACHE_LENGTH) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, AccountCache>[] entrys = map.entrySet().toArray(new Map.Entry[map.size()]);
			// Sorts ascending by createTime with null records first, so entrys[0] is the earliest
			// saved or a null record; with six records that one is dropped.
			Arrays.sort(entrys, new Comparator<Map.Entry>() {

				@Override
				public int compare(Map.Entry o1, Map.Entry o2) {
					if (o1.getValue() == null) {
						return -1;
					} else if (o2.getValue() == null) {
						return 1;
					} else {
						return ((AccountCache) o1.getValue()).getCreateTime().compareTo(((AccountCache) o2.getValue()).getCreateTime());
					}
				}
			});

			map.remove(entrys[0].getKey());
		}
	}
}
