/*
 * Fetches a server table page by page; the call is skipped when the local cache is recent, and the
 * server can answer NOT_CHANGED against the cached version. Each page goes to the data handler,
 * the cursor for the next page comes from the last item of the previous page, and every page must
 * report the same version. The request object is changed along the way: its cached version, limit
 * and cursor are set here.
 */
package com.ralvadex.ws.client.api;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.query.CacheVersions;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.QueryRequest;
import com.ralvadex.ws.client.model.common.QueryResponse;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.List;

/**
 * Pages through a server query, sending the locally cached version with the request.
 */
public class QueryClient {
	
	/**
	 * Page size used when the request has no positive limit.
	 */
	public static final int PAGE_SIZE = 50;
	public static final long MIN_REFRESH_INTERVAL=1000L * 2;
	
	public interface CursorFactory<T> {
		public String get(T data);
	}
	
	public interface QueryResponseFactory<T> {
		public QueryResponse<T> get();
	}
	
	public interface QueryDataHandler<T> {
		public void handle(List<T> data, Long version, boolean hasMore);
	}

	public interface QueryErrorHandler {
		public void handle(ServiceError error);
	}
	
	public static <T> ServiceError listAll(
			Context context, 
			String table, 
			QueryRequest request, 
			CursorFactory<T> cursorFactory,
			QueryResponseFactory<T> responseFactory,
			QueryDataHandler<T> dataHandler) {
		// Checks UserCredential.load(context) rather than the manager's in-memory credential.
		if (!UserCredential.load(context).hasSession()) {
			Log.w(LogUtil.getTag(), "User not logged in. Abort processing.");
			return LocalError.CLIENT_NO_SESSION;
		}
		
		// pre-check version
		if (CacheVersions.isRecentlyCached(context, table)) {
			return ServiceError.OK;
		}
		
		// load cache version
		request.cachedVersion.set(CacheVersions.getCacheVersion(context, table));
		Log.d(LogUtil.getTag(), "Querying server: " + table);
		ApiClient client = ApiManager.getInstance(context).getClient();
		
		int pageSize = request.limit.orElse(0);
		// The default is written back into the request so the server pages by the same size that
		// is used below to detect more data.
		if (pageSize<=0) {
			pageSize = PAGE_SIZE;
			request.limit.set(pageSize);
		}
		
		long lastVersion = -1L;
		while(true) {
			QueryResponse<T> response = responseFactory.get();
		
			client.getResponse(request, response);
		
			if (response.errorCode.equalsValue(ServiceError.NOT_CHANGED.getCode())) {
				Log.d(LogUtil.getTag(), "Data has not been changed.");
				return ServiceError.OK;
			}
			
			if (!response.isOk()) {
				Log.w(LogUtil.getTag(), "Failed to query server: " + response.errorMessage);
				return response.getServiceError();
			}
			
			long currentVersion = response.version.orElse(-1L);
	
			Log.d(LogUtil.getTag(), "Has version from query result: " + currentVersion);
			// The first page fixes the expected version; any later page with a different version
			// aborts the listing.
			if ((lastVersion!=-1L) && (lastVersion!=currentVersion)) {
				Log.w(LogUtil.getTag(), "Version changed while paginating.");
				return LocalError.CLIENT_INCONSISTENT_VERSION;
			}
			
			List<T> list = response.list.get();
				
			Log.d(LogUtil.getTag(), "Has data from server: " + list.size());
			
			// A full page means more may follow: with a limit of 50 and 120 rows, the pages are
			// 50, 50 and 20 and the loop stops after the third; exactly 100 rows needs a third
			// request that returns 0.
			boolean hasMore = (list.size()>=pageSize);
			
			if (dataHandler!=null) {
				try {
					// The handler gets the raw version, which may be absent, while the check above
					// uses -1 for a missing one.
					dataHandler.handle(list, response.version.get(), hasMore);
				} catch(Exception ex) {
					// handler exception is logged but not propagated
					Log.w(LogUtil.getTag(), "Data handler failed: ", ex);
				}
			}
			
			if (!hasMore)
				break;
			
			String cursor = cursorFactory.get(ListUtil.lastOf(list));
			if (TextUtil.isEmpty(cursor)) {
				Log.w(LogUtil.getTag(), "Unable to get cursor for next query. Stop.");
				return LocalError.CLIENT_EXCEPTION;
			}
			
			request.cursor.set(cursor);

			// every following page must carry the same version
			lastVersion = currentVersion;
		} // end while
		
		return ServiceError.OK;
	}
}
