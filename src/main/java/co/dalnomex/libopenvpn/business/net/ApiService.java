/*
 * Retrofit interface for the backend endpoints. Each method returns a Call that the caller must
 * execute or enqueue, and the response body is converted to the declared type. Paths are relative
 * and resolve against the base URL given when the Retrofit instance is built. All calls except
 * ping are POSTs. purchase sends a PurchaseRequest body; the rest send a string map.
 */
package co.dalnomex.libopenvpn.business.net;

import co.dalnomex.libopenvpn.business.model.PurchaseRequest;
import co.dalnomex.libopenvpn.business.net.response.BindAccountResponse;
import co.dalnomex.libopenvpn.business.net.response.PurchaseResponse;
import co.dalnomex.libopenvpn.business.net.response.RefreshSessionResponse;
import co.dalnomex.libopenvpn.business.net.response.RewardInfoResponse;
import co.dalnomex.libopenvpn.business.net.response.ServersInfoResponse;
import co.dalnomex.libopenvpn.business.net.response.SubmitLogResponse;
import co.dalnomex.libopenvpn.business.net.response.UserInfoResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import java.util.Map;

public interface ApiService {

    @GET("ping")
    Call<String> ping();

    @POST("1/purchase")
    Call<PurchaseResponse> purchase(@Body PurchaseRequest request);

    /**
     * activate and fetchUser both answer with a UserInfoResponse.
     */
    @POST("1/activate")
    Call<UserInfoResponse> activate(@Body Map<String, String> params);

    @POST("1/user/session")
    Call<RefreshSessionResponse> refreshSession(@Body Map<String, String> params);

    @POST("1/user/bind")
    Call<BindAccountResponse> bindAccount(@Body Map<String, String> params);

    @POST("1/user")
    Call<UserInfoResponse> fetchUser(@Body Map<String, String> params);

    @POST("1/service/list")
    Call<ServersInfoResponse> fetchServices(@Body Map<String, String> params);

    /**
     * Dial failure and dial success reports share SubmitLogResponse.
     */
    @POST("1/dial/failed")
    Call<SubmitLogResponse> reportDialFailure(@Body Map<String, String> params);

    @POST("1/dial/succ")
    Call<SubmitLogResponse> reportDialSuccess(@Body Map<String, String> params);

    @POST("1/admob")
    Call<RewardInfoResponse> fetchRewardInfo(@Body Map<String, String> params);
}
