/*
 * Declares the signed-in side of the SDK: registration, login, code verification, password and
 * profile calls, plus the held user, account token and order list. Most calls are suspend
 * functions that return an account response or a ClientUser. getAccount and resumeAccount can also
 * run in a given CoroutineScope and report through a PrinticularCallback.
 */
package com.galvaren.printicularsdk;

import com.galvaren.printicularsdk.api.callback.PrinticularCallback;
import com.galvaren.printicularsdk.model.jsonapi.V2Order;
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountDeleteResponse;
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountForgotResponse;
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountRegistrationResponse;
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountResumeResponse;
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountVerifyCodeResponse;
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.ClientUser;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

/**
 * The user-account calls of the SDK and the signed-in state (user, token, orders). Declared in Java
 * so that Kotlin callers can use the getters both ways, e.g. {@code sdk.isLoggedIn()} and
 * {@code sdk.isLoggedIn}, {@code sdk.getOrders()} and {@code sdk.orders}; the members taking a
 * {@link Continuation} are Kotlin suspend functions.
 */
public interface IUserAccountSdk {

    ClientUser getClientUser();

    void setClientUser(ClientUser clientUser);

    /**
     * Callback overload of the suspend getAccount below; like resumeAccount, it runs in the given
     * scope and ends in either onSuccess or onFailure.
     */
    void getAccount(CoroutineScope scope, PrinticularCallback<ClientUser> callback);

    String getBaseUrl();

    String getClientKey();

    /**
     * Has the same signature as IPrinticularSDK.getDeviceId, so a class implementing both
     * interfaces supplies one method for the two.
     */
    String getDeviceId();

    List<V2Order> getOrders();

    /**
     * CronetServiceGenerator.createService reads this token when it builds a logged-in service; if
     * the token is null or empty there, requests go out without an Authorization header.
     */
    String getUserAccountToken();

    boolean isLoggedIn();

    void logout();

    void resumeAccount(String deviceId, CoroutineScope scope, PrinticularCallback<AccountResumeResponse> callback);

    void setOrder(int index, V2Order order);

    void setUserAccountToken(String userAccountToken);

    Object changePassword(String password, Continuation<? super ClientUser> continuation);

    Object deleteAccount(String email, Continuation<? super AccountDeleteResponse> continuation);

    Object getAccount(Continuation<? super ClientUser> continuation);

    Object getV2Order(String id, Continuation<? super V2Order> continuation);

    Object login(String email, String password, Continuation<? super ClientUser> continuation);

    Object postAccount(String name, String email, String phoneNumber, Continuation<? super ClientUser> continuation);

    Object register(String email, Continuation<? super AccountRegistrationResponse> continuation);

    Object registerConfirm(String token, String password, Continuation<? super ClientUser> continuation);

    Object resetPassword(String token, String password, Continuation<? super ClientUser> continuation);

    Object sendResetPasswordCode(String email, Continuation<? super AccountForgotResponse> continuation);

    Object verifyCode(String code, String email, boolean isRegisterCall,
            Continuation<? super AccountVerifyCodeResponse> continuation);
}
