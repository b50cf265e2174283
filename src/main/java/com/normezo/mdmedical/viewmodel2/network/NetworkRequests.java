package com.normezo.mdmedical.viewmodel2.network;

import com.c.a.o;
import com.normezo.mdmedical.web.FileWebApi;

import io.a.d_2;
import io.a.e_2;
import io.a.f_2;

import okhttp3.ad;

/**
 * Each method wraps one blocking FileWebApi call. The result is neither checked nor transformed
 * here.
 */
public class NetworkRequests {

    public d_2<o> requestUserData(final String userId, final String key, final String name, final String uploadType) {
        return d_2.a(new f_2<o>() {
            @Override
            public void a(e_2<o> emitter) {
                o result = FileWebApi.requestFileAccessUriByName(userId, key, name, uploadType);

                emitter.a(result);
                emitter.f_();
            }
        })
                .b(io.a.h.a_2.b())
                .a(io.a.a.b.a_2.a());
    }

    public d_2<ad> uploadBytes(final String filename, final byte[] bytes) {
        return d_2.a(new f_2<ad>() {
            @Override
            public void a(e_2<ad> emitter) {
                ad result = FileWebApi.uploadFile(filename, bytes);

                emitter.a(result);
                emitter.f_();
            }
        })
                .b(io.a.h.a_2.b())
                .a(io.a.a.b.a_2.a());
    }

}
