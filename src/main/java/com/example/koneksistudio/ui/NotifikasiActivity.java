/*
 * Shows the signed-in user's notifications in a RecyclerView, fetched with a GET keyed by the user
 * id from the "KoneksiSession" preferences. onCreate reads the session, hands one list instance to
 * the adapter and then calls loadNotifikasi; every refresh clears and refills that same list in
 * place and notifies the adapter. Tapping a row marks it read on screen and posts its id to the
 * server. The read-all button posts the sentinel "all" with the user id and reloads the list once
 * the server replies. All requests go through the shared VolleySingleton queue, whose callbacks
 * run on the main thread.
 */
package com.example.koneksistudio.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.NotifikasiAdapter;
import com.example.koneksistudio.model.NotifikasiModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifikasiActivity extends AppCompatActivity {

    private RecyclerView rvNotifikasi;
    private LinearLayout layoutKosong;
    private ImageButton btnBack, btnReadAll;
    private NotifikasiAdapter adapter;
    /**
     * The single list given to the adapter in onCreate; loadNotifikasi mutates it instead of
     * assigning a new one, so the adapter always renders the current rows.
     */
    private List<NotifikasiModel> listNotifikasi;

    /**
     * Both read once in onCreate and default to an empty string when the session has no entry, in
     * which case userId goes to the server as an empty value.
     */
    private String userId, userRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifikasi);

        rvNotifikasi = findViewById(R.id.rv_daftar_notifikasi);
        layoutKosong = findViewById(R.id.layout_kosong_notif);
        btnBack = findViewById(R.id.btn_back_notif);
        btnReadAll = findViewById(R.id.btn_notif_read_all);

        SharedPreferences prefs = getSharedPreferences("KoneksiSession", MODE_PRIVATE);
        userId = prefs.getString("user_id", "");
        userRole = prefs.getString("role_nm", "");

        listNotifikasi = new ArrayList<>();
        rvNotifikasi.setLayoutManager(new LinearLayoutManager(this));
        // Row taps come back through onNotifClicked with the tapped model.
        adapter = new NotifikasiAdapter(this, listNotifikasi, this::onNotifClicked);
        rvNotifikasi.setAdapter(adapter);

        btnBack.setOnClickListener(v -> finish());
        // "all" is the sentinel markAsRead checks for: it adds user_id to the form and reloads the
        // list after the reply.
        btnReadAll.setOnClickListener(v -> markAsRead("all"));

        loadNotifikasi();
    }

    private void loadNotifikasi() {
        // userId is appended to the query string as is, without URL encoding.
        String url = ApiConfig.BASE_URL + "notifikasi/list_notifikasi.php?user_id=" + userId;

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    // The list is cleared before parsing, and the adapter is told after every
                    // reply, so a malformed reply leaves no old rows on screen.
                    listNotifikasi.clear();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");

                        // Only "sukses" and "kosong" switch between the list and the empty layout;
                        // any other status leaves both shown or hidden as they were.
                        if (status.equals("sukses")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                // getString and getInt throw JSONException on a missing key, so
                                // one bad row stops the loop; rows added before it stay in the
                                // list. is_read counts as read only when it equals 1, so any other
                                // number shows as unread.
                                listNotifikasi.add(new NotifikasiModel(
                                        obj.getString("notif_id"),
                                        obj.getString("tipe_notif"),
                                        obj.getString("target_id"),
                                        obj.getString("judul_tx"),
                                        obj.getString("pesan_tx"),
                                        obj.getInt("is_read") == 1,
                                        obj.getString("created_at")
                                ));
                            }
                            rvNotifikasi.setVisibility(View.VISIBLE);
                            layoutKosong.setVisibility(View.GONE);
                        } else if (status.equals("kosong")) {
                            rvNotifikasi.setVisibility(View.GONE);
                            layoutKosong.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                },
                error -> Toast.makeText(NotifikasiActivity.this, "Koneksi server bermasalah", Toast.LENGTH_SHORT).show()
        );

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The model is changed in place before the request is sent, so the row shows as read even if
     * the POST later fails; the reply for a single id is not inspected.
     */
    private void onNotifClicked(NotifikasiModel notif) {
        // 1. Tandai sebagai sudah dibaca di layar
        notif.setRead(true);
        adapter.notifyDataSetChanged();

        // 2. Kirim perintah ke server untuk update database
        markAsRead(notif.getNotifId());
    }

    private void markAsRead(String notifId) {
        String url = ApiConfig.BASE_URL + "notifikasi/read_notifikasi.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Only the "all" path reacts, and the body is not parsed, so any successful
                    // HTTP reply triggers the reload and the toast.
                    if (notifId.equals("all")) {
                        loadNotifikasi(); // Muat ulang agar berubah jadi Read semua
                        Toast.makeText(this, "Semua ditandai telah dibaca", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {}
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("notif_id", notifId);
                if (notifId.equals("all")) {
                    params.put("user_id", userId);
                }
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
