/*
 * Finds the licenses on one document for either a creator or a recipient, never both. It first
 * checks locally stored license entities, and only when none of them is valid does it run a paged
 * remote query, saving each valid result locally. Both public lookups and both provider factories
 * end up in getLicenses, which keeps this local-then-remote order.
 */
package com.ralvadex.service.helper;

import android.content.Context;
import android.util.Log;

import com.ralvadex.compat.function.Function1;
import com.ralvadex.crypto.License;
import com.ralvadex.db.query.Licenses;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.LicenseEntity;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.QueryClient;
import com.ralvadex.ws.client.model.common.QueryResponse;
import com.ralvadex.ws.client.model.license.LicenseInfo;
import com.ralvadex.ws.client.model.license.QueryLicensesRequest;
import com.ralvadex.ws.client.model.license.QueryLicensesResponse;

import java.util.LinkedList;
import java.util.List;

public class LicenseSvcHelper {

  /**
   * Binds ctx and creator so the callback needs only a document id; a null id returns null without
   * any lookup.
   */
  public static Function1<String, List<License>> creatorLicenseProvider(
      final Context ctx, final String creator) {
    return new Function1<String, List<License>>() {
      @Override
      public List<License> apply(String docId) {
        if (docId == null) return null;
        return getCreatorLicenses(ctx, docId, creator);
      }
    };
  }

  /**
   * Same as the creator provider, but the lookup filters by recipient.
   */
  public static Function1<String, List<License>> recipientLicenseProvider(
      final Context ctx, final String recipient) {
    return new Function1<String, List<License>>() {
      @Override
      public List<License> apply(String docId) {
        if (docId == null) return null;
        return getRecipientLicenses(ctx, docId, recipient);
      }
    };
  }

  /**
   * Passes a null type, so getLicenses uses the DOCUMENT type name for any remote query.
   */
  public static List<License> getCreatorLicenses(Context ctx, String docId, String creator) {
    return getLicenses(ctx, null, docId, creator, null);
  }

  public static List<License> getRecipientLicenses(Context ctx, String docId, String recipient) {
    return getLicenses(ctx, null, docId, null, recipient);
  }

  private static List<License> getLicenses(
      final Context ctx, String type, final String resourceId, String creator, String recipient) {
    final List<License> result = new LinkedList<>();
    List<LicenseEntity> list = null;

    // Neither filter, or both, returns null rather than an empty list; for example,
    // getCreatorLicenses(ctx, id, null) returns null.
    if (creator == null && recipient == null) {
      Log.w(LogUtil.getTag(), "Creator and recipient cannot be both null.");
      return null;
    }
    if (creator != null && recipient != null) {
      Log.w(LogUtil.getTag(), "Provide either creator or recipient, but not both.");
      return null;
    }

    if (recipient != null) list = Licenses.listByResourceRecipient(ctx, resourceId, recipient);
    if (creator != null) list = Licenses.listByResourceCreator(ctx, resourceId, creator);

    if (list != null) {
      for (LicenseEntity entity : list) {
        // An entity whose data gives null is logged and skipped, so it never reaches the result.
        License license = entity.data.get();
        if (license == null) {
          Log.w(LogUtil.getTag(), "Failed to deserialize license: " + entity.data);
          continue;
        }
        // Local entries are filtered by the entity's own validity check, while the remote path
        // below checks the license's validity.
        if (entity.isValid()) result.add(license);
      }
    }

    // If we already have the valid licenses from local db, return them immediately.
    if (result.size() > 0) return result;

    // Otherwise, we may need to get them from service before giving an answer,
    // or return an empty list
    if (TextUtil.isEmpty(type)) type = License.LicenseType.DOCUMENT.name();

    QueryLicensesRequest request = new QueryLicensesRequest(ctx);
    request.creator.set(creator);
    request.recipient.set(recipient);
    request.resourceType.set(type);
    request.resourceId.set(resourceId);

    // The query name follows the filter that is set: a non-null creator selects
    // query_creator_licenses, otherwise query_recipient_licenses.
    QueryClient.listAll(ctx, creator != null
        ? "query_creator_licenses" : "query_recipient_licenses", request,
        new QueryClient.CursorFactory<LicenseInfo>() {
          @Override
          public String get(LicenseInfo obj) {
            // The license id of each fetched item is handed to listAll through the cursor factory.
            return obj.licenseId.get();
          }
        },
        new QueryClient.QueryResponseFactory<LicenseInfo>() {
          @Override
          public QueryResponse<LicenseInfo> get() {
            // Hands listAll a new, empty response object each time it asks.
            return new QueryLicensesResponse();
          }
        },
        new QueryClient.QueryDataHandler<LicenseInfo>() {
          @Override
          public void handle(List<LicenseInfo> data, Long version, boolean hasMore) {
            // A null page is ignored rather than treated as an error.
            if (data == null) return;

            for (LicenseInfo lic : data) {
              // For a license id already stored locally, the stored entity and its data are used
              // instead of the fetched LicenseInfo.
              LicenseEntity entity = Licenses.find(ctx, lic.licenseId.get()).orElse(
                  new LicenseEntity(lic));
              License license = entity.data.get();
              // Only valid licenses are kept and stored locally
              if (license != null && license.isValid()) {
                // Every valid fetched license is saved, but only those whose resource id equals
                // resourceId go into the result.
                if (TextUtil.equal(license.getResourceId(), resourceId)) result.add(license);
                QueryHelper.save(ctx, entity);
              }
            }
          }
        });

    // The data handler appends to this same list, so it holds whatever the handler added.
    return result;
  }
}
