/*
 * Builds a Retrofit implementation of a service interface such as GsApi, bound to one base URL and
 * one access token. An OkHttp interceptor stamps every outgoing request with the given User-Agent
 * and a fixed en-US Accept-Language. When the token is non-empty it also adds a Bearer
 * Authorization header. Gson handles JSON bodies, and the RxJava2 adapter allows Single return
 * types. The token is captured when the service is created, so a new token needs a new service.
 */
package com.mirorio.mobile.android.api;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

class GsApiServiceGenerator {

    static <S> S createService(Class<S> serviceClass, final String userAgent, final String baseUrl, final String accessToken) {

        Interceptor defaultHeadersInterceptor = new Interceptor() {

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                Request original = chain.request();

                Request.Builder requestBuilder = original.newBuilder()
                    .header("User-Agent", userAgent)
                    .header("Accept-Language", "en-US")
                    .method(original.method(), original.body());

                // A null or empty token sends the request without authentication, rather than with
                // a bare "Bearer " header.
                if (accessToken != null && !accessToken.isEmpty()) {
                    requestBuilder.header("Authorization", "Bearer " + accessToken);
                }

                return chain.proceed(requestBuilder.build());
            }
        };
        OkHttpClient.Builder defaultHttpClient = new OkHttpClient.Builder();
        // Connect and write time out after 20 seconds and reads after 30; a timeout surfaces as an
        // IOException from the call.
        defaultHttpClient.connectTimeout(20, TimeUnit.SECONDS);
        defaultHttpClient.writeTimeout(20, TimeUnit.SECONDS);
        defaultHttpClient.readTimeout(30, TimeUnit.SECONDS);
        defaultHttpClient.addInterceptor(defaultHeadersInterceptor);

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(defaultHttpClient.build());

        Retrofit retrofit = builder.build();

        return retrofit.create(serviceClass);
    }

}
