/*
 * StubServer: pengganti backend PHP aplikasi Koneksi Studio (backend aslinya tidak tersedia).
 * Program kecil yang hanya memakai JDK 17 (com.sun.net.httpserver). Semua data disimpan di memori
 * dan diisi ulang dengan data contoh setiap kali server dinyalakan; dipakai untuk pengembangan dan
 * pengujian. Melayani setiap request yang dikirim aplikasi, di bawah /api_koneksi/.
 *
 * Jalankan: java stubs/backend/StubServer.java [port]   (port bawaan 8080)
 * Dari tes:  StubServer s = StubServer.start(0); int port = s.port(); ... s.stop();
 * Akun contoh: admin@koneksistudio.com / Admin123, pelanggan@koneksistudio.com / Pelanggan123,
 *              sari@koneksistudio.com / Sari12345
 * Batas waktu bayar: 3600 detik, bisa diubah dengan -Dkoneksi.batasBayarDetik=N.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    static final String PREFIX = "/api_koneksi/";
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final String SESI_TIDAK_VALID = "Sesi tidak valid, silakan login ulang";
    static final DateTimeFormatter TGL = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter JAM = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter WAKTU = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Status reservasi yang sudah lunas (hijau di aplikasi pelanggan). */
    static final Set<String> LUNAS = Set.of("Verified", "Proses", "Selesai", "Selesai Sempurna", "Active");
    /** Slot jam aplikasi: 09:00 sampai 16:00 tiap 30 menit (menit sejak tengah malam). */
    static final int SLOT_AWAL = 9 * 60, SLOT_AKHIR = 16 * 60;

    // ==== Model data (satu reservasi memuat juga baris pembayaran dan distribusinya) ====
    static final class User { String id, nama, email, wa, role, hash; }
    static final class Paket { String id, nm, kategori, desk, fasil, foto; int durasi, active; long harga; }
    static final class Promo { String id, nm, kode, tipe, mulaiTgl, selesaiTgl, mulaiJam, selesaiJam, instruksi;
        double potongan, minBeli, maksPot; int kuota, wajib, active; }
    static final class Metode { String id, tipe, nama, rek, atasNama, qris = ""; int active; boolean dihapus; }
    static final class Tutup { String id, tgl, ket; }
    static final class Notif { String id, userId, tipe, target, judul, pesan, dibuat; int dibaca; }
    static final class Aktivitas { String invoice, pesan, waktu; }
    static final class Reservasi {
        String id, userId, paketId, promoId = "", kodePromo = "", metodeId, tgl, jam, kostum, catatan, st, dibuat,
                fotoSyarat = "", gdrive = "", kirim = "BELUM", uploadTgl = "";
        int orang, resch;
        double diskon, harga;
        // pembayaran
        String bayarId, validasi = "Pending", bukti = "", pengirim = "", asalBank = "";
        LocalDateTime batasBayar;
    }

    private final long batasBayarDetik = Long.getLong("koneksi.batasBayarDetik", 3600);
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Paket> pakets = new LinkedHashMap<>();
    private final Map<String, Promo> promos = new LinkedHashMap<>();
    private final Map<String, Metode> metodes = new LinkedHashMap<>();
    private final Map<String, Tutup> tutups = new LinkedHashMap<>();
    private final Map<String, Reservasi> reservasis = new LinkedHashMap<>();
    private final List<Notif> notifs = new ArrayList<>();
    private final List<Aktivitas> aktivitas = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>(); // "uploads/bukti/x.jpg" -> isi
    private final SecureRandom random = new SecureRandom();
    private int seq = 0;

    private HttpServer http;
    private ExecutorService pool;

    // ==== Start / stop ====
    public static StubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer();
        s.seed();
        s.http = HttpServer.create(new InetSocketAddress(port), 0);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub backend Koneksi Studio berjalan di http://localhost:" + s.port() + PREFIX);
        System.out.println("Admin: admin@koneksistudio.com / Admin123 | Pelanggan: pelanggan@koneksistudio.com / Pelanggan123");
    }

    // ==== HTTP ====
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) {
                kirim(ex, 404, JSON_TYPE, json(gagal("Alamat tidak ditemukan")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rel = path.substring(PREFIX.length());
            if (rel.startsWith("uploads/")) {
                byte[] isi;
                synchronized (this) { isi = files.get(rel); }
                if (isi == null) kirim(ex, 404, "text/plain; charset=utf-8", "File tidak ditemukan".getBytes(StandardCharsets.UTF_8));
                else kirim(ex, 200, tipeGambar(isi), isi);
                return;
            }
            Req r = new Req(ex);
            Object hasil;
            synchronized (this) {
                sapuKedaluwarsa();
                hasil = route(rel, r);
            }
            kirim(ex, 200, JSON_TYPE, json(hasil).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            kirim(ex, 200, JSON_TYPE, json(gagal("Terjadi kesalahan pada server: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void kirim(HttpExchange ex, int code, String type, byte[] isi) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, isi.length == 0 ? -1 : isi.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(isi); }
    }

    /** Parameter dari query string, form urlencoded dan multipart/form-data (teks dan file). */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> file = new HashMap<>();
        final Map<String, String> namaFile = new HashMap<>();
        String token = "", base;

        Req(HttpExchange ex) throws IOException {
            base = "http://" + Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("localhost") + PREFIX;
            if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
            Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct);
            if (ct.toLowerCase().startsWith("multipart/") && b.find()) multipart(body, b.group(1));
            else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8));
            String a = ex.getRequestHeaders().getFirst("Authorization");
            if (a != null && a.regionMatches(true, 0, "Bearer ", 0, 7)) token = a.substring(7).trim();
        }

        String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }

        private void form(String s) {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                p.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
            }
        }

        private static String dec(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
        }

        private void multipart(byte[] b, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
                start += 2;
                int next = indexOf(b, delim, start), hdrEnd = indexOf(b, crlf2, start);
                if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
                String headers = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(b, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
                String name = attr(headers, "name"), filename = attr(headers, "filename");
                if (name != null && filename != null) { file.put(name, data); namaFile.put(name, filename); }
                else if (name != null) p.put(name, new String(data, StandardCharsets.UTF_8));
                pos = next;
            }
        }

        private static String attr(String h, String key) {
            Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(h);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] b, byte[] t, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= b.length - t.length; i++) {
                for (int j = 0; j < t.length; j++) if (b[i + j] != t[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    // ==== Router ====
    private Object route(String p, Req r) {
        return switch (p) {
            case "auth/login.php" -> login(r);
            case "customer/get_paket.php" -> sukses("Data paket", pakets.values().stream().filter(k -> k.active == 1).map(this::paketJson).toList());
            case "customer/get_promo.php" -> daftar(promos.values().stream().filter(x -> x.active == 1 && x.kuota > 0 && cekMasaPromo(x) == null).map(this::promoJson).toList(), "Belum ada promo");
            case "customer/update_profil.php" -> updateProfil(r);
            case "customer/update_password.php" -> updatePassword(r);
            case "customer/dashboard_summary.php" -> dashboardSummary(r);
            case "customer/get_metode_aktif.php" -> sukses("Data metode", metodes.values().stream().filter(m -> !m.dihapus && m.active == 1).map(m -> metodeJson(m, r)).toList());
            case "riwayat/get_riwayat.php" -> getRiwayat(r);
            case "riwayat/get_detail_riwayat.php" -> detailRiwayat(r);
            case "notifikasi/list_notifikasi.php" -> listNotif(r);
            case "notifikasi/read_notifikasi.php" -> bacaNotif(r);
            case "notifikasi/cek_unread.php" -> cekUnread(r);
            case "admin/beranda.php" -> beranda();
            case "admin/aktivitas_studio.php" -> daftar(terbalik(aktivitas).stream().limit(100)
                    .map(a -> (Object) o("invoice", a.invoice, "pesan", a.pesan, "waktu", a.waktu)).toList(), "Belum ada aktivitas");
            case "admin/list_transaksi.php" -> listTransaksi();
            case "admin/antrean/get_antrean.php" -> getAntrean(r);
            case "admin/antrean/update_status.php" -> updateStatus(r);
            case "admin/get_detail_transaksi.php" -> detailTransaksi(r);
            case "admin/validasi_pembayaran.php" -> validasi(r);
            case "admin/list_sesi_mendatang.php" -> sesiMendatang();
            case "admin/paket/list_paket.php" -> sukses("Data paket", pakets.values().stream().map(this::paketJson).toList());
            case "admin/paket/hapus_paket.php" -> hapusPaket(r);
            case "admin/paket/simpan_paket.php" -> simpanPaket(r);
            case "admin/promo/list_promo.php" -> sukses("Data promo", promos.values().stream().map(this::promoJson).toList());
            case "admin/promo/hapus_promo.php" -> hapusPromo(r);
            case "admin/promo/simpan_promo.php" -> simpanPromo(r);
            case "admin/metode/list_metode.php" -> sukses("Data metode", metodes.values().stream().filter(m -> !m.dihapus).map(m -> metodeJson(m, r)).toList());
            case "admin/metode/simpan_metode.php" -> simpanMetode(r);
            case "admin/metode/hapus_metode.php" -> hapusMetode(r);
            case "admin/pelanggan/list_pelanggan.php" -> daftar(users.values().stream().filter(u -> u.role.equals("customer"))
                    .map(u -> (Object) o("user_id", u.id, "lengkap_nm", u.nama, "email_tx", u.email, "whatsapp_no", u.wa)).toList(), "Belum ada pelanggan");
            case "admin/laporan/get_laporan.php" -> laporan(r);
            case "admin/tambah_jadwal_tutup.php" -> tambahTutup(r);
            case "admin/get_jadwal_tutup.php" -> daftar(tutups.values().stream().sorted(Comparator.comparing(t -> t.tgl))
                    .map(t -> (Object) o("tutup_id", t.id, "tgl_tutup", t.tgl, "keterangan_tx", t.ket)).toList(), "Belum ada jadwal tutup");
            case "admin/hapus_jadwal_tutup.php" -> tutups.remove(r.get("tutup_id")) == null
                    ? gagal("Jadwal tutup tidak ditemukan") : sukses("Jadwal tutup berhasil dihapus", null);
            case "promo/cek_promo.php" -> cekPromo(r);
            case "reservasi/tambah_booking.php" -> tambahBooking(r);
            case "reservasi/get_booked_times.php" -> bookedTimes(r);
            case "reservasi/get_jadwal_terisi.php" -> jadwalTerisi();
            case "reservasi/batalkan_reservasi.php" -> batalkanReservasi(r);
            case "reservasi/reschedule_reservasi.php" -> reschedule(r);
            case "pembayaran/detail_pembayaran.php" -> detailPembayaran(r);
            case "pembayaran/batalkan_otomatis.php" -> batalOtomatis(r);
            case "pembayaran/konfirmasi_bayar.php" -> konfirmasiBayar(r);
            case "pembayaran/get_metode.php" -> {
                Metode m = metodes.get(r.get("metode_id"));
                yield m == null || m.dihapus ? gagal("Metode pembayaran tidak ditemukan") : sukses("Data metode", List.of(metodeJson(m, r)));
            }
            case "distribusi/get_distribusi.php" -> sukses("Data distribusi", reservasis.values().stream().filter(x -> LUNAS.contains(x.st))
                    .sorted(Comparator.comparing((Reservasi x) -> x.tgl + x.jam).reversed())
                    .map(x -> (Object) pilih(rinci(x), "reservasi_id", "invoice_no", "nama_lengkap", "paket_nm", "booking_tgl",
                            "gdrive_link", "status_kirim", "upload_tgl")).toList());
            case "distribusi/input_link.php" -> inputLink(r);
            default -> gagal("Endpoint tidak ditemukan: " + p);
        };
    }

    // ==== Akun ====
    private Object login(Req r) {
        String email = r.get("email"), pass = r.get("password");
        if (email.isEmpty() || pass.isEmpty()) return gagal("Email dan password wajib diisi");
        User u = userByEmail(email);
        if (u == null || !u.hash.equals(sha256(pass))) return gagal("Email atau password salah");
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, u.id);
        return sukses("Login berhasil", o("user_id", u.id, "lengkap_nm", u.nama, "email_tx", u.email,
                "whatsapp_no", u.wa, "role_nm", u.role, "token", token));
    }

    /** Pengguna pemilik token, atau null. */
    private User sesi(Req r) {
        String id = tokens.get(r.token);
        return id == null ? null : users.get(id);
    }

    private boolean bukanAdmin(Req r) {
        User u = sesi(r);
        return u == null || !u.role.equals("admin");
    }

    private Object updateProfil(Req r) {
        User u = sesi(r);
        if (u == null || !u.id.equals(r.get("user_id"))) return gagal(SESI_TIDAK_VALID);
        String nama = r.get("nama"), email = r.get("email"), wa = r.get("wa");
        if (nama.isEmpty()) return gagal("Nama lengkap wajib diisi");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return gagal("Format email tidak valid");
        if (!wa.matches("62\\d{9,13}")) return gagal("Nomor WhatsApp tidak valid");
        User lain = userByEmail(email);
        if (lain != null && lain != u) return gagal("Email sudah digunakan akun lain");
        u.nama = nama; u.email = email; u.wa = wa;
        return sukses("Profil berhasil diperbarui", o("user_id", u.id, "lengkap_nm", u.nama, "email_tx", u.email, "whatsapp_no", u.wa));
    }

    private Object updatePassword(Req r) {
        User u = users.get(r.get("user_id"));
        if (u == null) return gagal("Pengguna tidak ditemukan");
        String lama = r.get("pass_lama"), baru = r.get("pass_baru");
        if (!u.hash.equals(sha256(lama))) return gagal("Password lama salah");
        if (!baru.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{8,}$"))
            return gagal("Password baru minimal 8 karakter dengan huruf besar, huruf kecil dan angka");
        if (baru.equals(lama)) return gagal("Password baru tidak boleh sama dengan password lama");
        u.hash = sha256(baru);
        return sukses("Password berhasil diubah", null);
    }

    private Object dashboardSummary(Req r) {
        User u = users.get(r.get("user_id"));
        if (u == null) return gagal("Pengguna tidak ditemukan");
        long aktif = 0, menunggu = 0;
        for (Reservasi x : reservasis.values()) {
            if (!x.userId.equals(u.id)) continue;
            if (Set.of("Pending", "Verified", "Proses").contains(x.st)) aktif++;
            if (x.st.equals("Pending") && x.bukti.isEmpty() && sisaDetik(x) > 0) menunggu++;
        }
        return sukses("Ringkasan pesanan", o("pesanan_aktif", aktif, "menunggu_bayar", menunggu));
    }

    // ==== Notifikasi & aktivitas ====
    private Object listNotif(Req r) {
        String uid = r.get("user_id");
        return daftar(terbalik(notifs).stream().filter(n -> n.userId.equals(uid))
                .map(n -> (Object) o("notif_id", n.id, "tipe_notif", n.tipe, "target_id", n.target, "judul_tx", n.judul,
                        "pesan_tx", n.pesan, "is_read", n.dibaca, "created_at", n.dibuat)).toList(), "Belum ada notifikasi");
    }

    private Object bacaNotif(Req r) {
        String id = r.get("notif_id"), uid = r.get("user_id");
        if (id.equals("all")) {
            if (uid.isEmpty()) return gagal("user_id wajib diisi");
            notifs.stream().filter(n -> n.userId.equals(uid)).forEach(n -> n.dibaca = 1);
            return sukses("Semua notifikasi ditandai sudah dibaca", null);
        }
        Notif n = notifs.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
        if (n == null) return gagal("Notifikasi tidak ditemukan");
        n.dibaca = 1;
        return sukses("Notifikasi ditandai sudah dibaca", null);
    }

    private Object cekUnread(Req r) {
        String uid = r.get("user_id");
        Map<String, Object> m = sukses("Jumlah notifikasi belum dibaca", null);
        m.put("unread_count", notifs.stream().filter(n -> n.userId.equals(uid) && n.dibaca == 0).count());
        return m;
    }

    private void notif(String userId, String tipe, String target, String judul, String pesan) {
        Notif n = new Notif();
        n.id = String.valueOf(notifs.size() + 1); n.userId = userId; n.tipe = tipe; n.target = target;
        n.judul = judul; n.pesan = pesan; n.dibuat = sekarang();
        notifs.add(n);
    }

    private void notifPeran(String role, String tipe, String target, String judul, String pesan) {
        users.values().stream().filter(u -> u.role.equals(role)).forEach(u -> notif(u.id, tipe, target, judul, pesan));
    }

    private void catat(String invoice, String pesan) {
        Aktivitas a = new Aktivitas();
        a.invoice = invoice; a.pesan = pesan; a.waktu = sekarang();
        aktivitas.add(a);
    }

    // ==== Beranda & daftar admin ====
    private Object beranda() {
        String hariIni = LocalDate.now().format(TGL);
        long pendapatan = 0, baru = 0, sesi = 0, tertunda = 0;
        for (Reservasi x : reservasis.values()) {
            if (x.validasi.equals("Verified") && x.tgl.equals(hariIni)) pendapatan += (long) x.harga;
            if (x.validasi.equals("Pending") && !x.bukti.isEmpty()) baru++;
            if (x.tgl.equals(hariIni) && (x.st.equals("Verified") || x.st.equals("Proses"))) sesi++;
            if (LUNAS.contains(x.st) && x.kirim.equals("BELUM")) tertunda++;
        }
        return sukses("Data beranda", List.of(o("pendapatan", pendapatan, "pesanan_baru", baru, "sesi_aktif", sesi, "foto_tertunda", tertunda)));
    }

    private Object listTransaksi() {
        return daftar(reservasis.values().stream().filter(x -> Set.of("Pending", "Verified", "Rejected").contains(x.validasi))
                .sorted(Comparator.comparing((Reservasi x) -> x.dibuat).thenComparing(x -> Integer.parseInt(x.bayarId)).reversed())
                .map(x -> (Object) pilih(rinci(x), "pembayaran_id", "reservasi_id", "invoice", "lengkap_nm", "paket_nm",
                        "booking_tgl", "final_harga", "validasi_st")).toList(), "Belum ada transaksi");
    }

    private Object getAntrean(Req r) {
        String tgl = r.get("tanggal").isEmpty() ? LocalDate.now().format(TGL) : r.get("tanggal");
        return daftar(reservasis.values().stream().filter(x -> x.tgl.equals(tgl) && LUNAS.contains(x.st))
                .sorted(Comparator.comparing(x -> x.jam)).map(x -> {
                    Map<String, Object> m = pilih(rinci(x), "reservasi_id", "invoice", "booking_tgl", "booking_jam", "lengkap_nm", "paket_nm", "durasi_menit");
                    m.put("reservasi_st", x.st.equals("Proses") ? "Proses" : x.st.startsWith("Selesai") ? "Selesai" : "Menunggu");
                    return (Object) m;
                }).toList(), "Tidak ada antrean pada tanggal ini");
    }

    private Object updateStatus(Req r) {
        Reservasi x = reservasis.get(r.get("reservasi_id"));
        String baru = r.get("status_baru");
        if (x == null) return gagal("Reservasi tidak ditemukan");
        if (x.st.equals(baru)) return sukses("Status sudah " + baru, null);
        if (baru.equals("Proses") && x.st.equals("Verified")) catat(x.id, "Sesi foto " + x.id + " dimulai");
        else if (baru.equals("Selesai") && (x.st.equals("Proses") || x.st.equals("Verified"))) catat(x.id, "Sesi foto " + x.id + " selesai");
        else return gagal("Status tidak dapat diubah dari " + x.st + " ke " + baru);
        x.st = baru;
        return sukses("Status sesi diperbarui menjadi " + baru, null);
    }

    private Object detailTransaksi(Req r) {
        Reservasi x = !r.get("pembayaran_id").isEmpty() ? byBayar(r.get("pembayaran_id")) : reservasis.get(r.get("reservasi_id"));
        if (x == null) return gagal("Data tidak ditemukan");
        return sukses("Detail transaksi", List.of(pilih(rinci(x), "pembayaran_id", "reservasi_id", "invoice", "nama_lengkap", "no_hp",
                "nama_paket", "booking_tgl", "booking_jam", "final_harga", "transfer_bukti", "foto_syarat_promo", "validasi_st",
                "reservasi_st", "pengirim_nm", "asal_bank", "nama_metode", "tipe_metode")));
    }

    private Object validasi(Req r) {
        Reservasi x = !r.get("pembayaran_id").isEmpty() ? byBayar(r.get("pembayaran_id")) : reservasis.get(r.get("reservasi_id"));
        String aksi = r.get("action");
        if (x == null) return gagal("Data pembayaran tidak ditemukan");
        if (!aksi.equals("terima") && !aksi.equals("tolak")) return gagal("Aksi tidak dikenal");
        if (!x.validasi.equals("Pending") || !x.st.equals("Pending")) return gagal("Pembayaran ini sudah diproses (" + x.validasi + ")");
        if (aksi.equals("terima")) {
            if (x.bukti.isEmpty()) return gagal("Pelanggan belum mengunggah bukti pembayaran");
            x.validasi = "Verified"; x.st = "Verified";
            notif(x.userId, "transaksi", x.id, "Pembayaran Diterima", "Pembayaran pesanan " + x.id + " sudah diverifikasi. Sampai jumpa di studio pada " + x.tgl + " pukul " + x.jam.substring(0, 5) + " WIB.");
            catat(x.id, "Pembayaran " + x.id + " telah divalidasi admin");
        } else {
            x.validasi = "Rejected"; x.st = "Dibatalkan";
            notif(x.userId, "transaksi", x.id, "Pembayaran Ditolak", "Pembayaran pesanan " + x.id + " ditolak admin. Silakan hubungi admin untuk informasi lebih lanjut.");
            catat(x.id, "Pembayaran " + x.id + " ditolak admin");
        }
        return sukses("Status pembayaran diperbarui", null);
    }

    private Object sesiMendatang() {
        String hariIni = LocalDate.now().format(TGL);
        return daftar(reservasis.values().stream().filter(x -> x.tgl.compareTo(hariIni) >= 0 && Set.of("Pending", "Verified", "Active").contains(x.st))
                .sorted(Comparator.comparing(x -> x.tgl + x.jam))
                .map(x -> (Object) pilih(rinci(x), "reservasi_id", "invoice", "booking_tgl", "booking_jam", "lengkap_nm", "paket_nm",
                        "final_harga", "reservasi_st")).toList(), "Belum ada sesi mendatang");
    }

    private Object laporan(Req r) {
        LocalDate awal = tgl(r.get("start_date")), akhir = tgl(r.get("end_date"));
        if (awal == null || akhir == null) return gagal("Format tanggal tidak valid");
        if (awal.isAfter(akhir)) return gagal("Tanggal awal tidak boleh melewati tanggal akhir");
        List<Reservasi> rows = reservasis.values().stream().filter(x -> x.validasi.equals("Verified") && LUNAS.contains(x.st)
                && !LocalDate.parse(x.tgl).isBefore(awal) && !LocalDate.parse(x.tgl).isAfter(akhir))
                .sorted(Comparator.comparing(x -> x.tgl + x.jam)).toList();
        double total = rows.stream().mapToDouble(x -> x.harga).sum();
        Map<String, Object> m = rows.isEmpty() ? kosong("Tidak ada transaksi pada periode ini")
                : sukses("Data laporan", rows.stream().map(x -> (Object) pilih(rinci(x), "reservasi_id", "invoice", "lengkap_nm",
                "paket_nm", "booking_tgl", "booking_jam", "final_harga", "validasi_st")).toList());
        m.put("total_pendapatan", total);
        return m;
    }

    // ==== Paket ====
    private Map<String, Object> paketJson(Paket k) {
        return o("paket_id", k.id, "paket_nm", k.nm, "kategori_tx", k.kategori, "deskripsi_tx", k.desk, "fasilitas_tx", k.fasil,
                "durasi_menit", k.durasi, "normal_harga", k.harga, "thumbnail_foto", k.foto, "active_st", k.active);
    }

    private Object hapusPaket(Req r) {
        if (bukanAdmin(r)) return gagal(SESI_TIDAK_VALID);
        Paket k = pakets.get(r.get("paket_id"));
        if (k == null) return gagal("Paket tidak ditemukan");
        k.active = 0;
        return sukses("Paket berhasil diarsipkan", null);
    }

    private Object simpanPaket(Req r) {
        if (bukanAdmin(r)) return gagal(SESI_TIDAK_VALID);
        String nm = r.get("paket_nm"), kategori = r.get("kategori_tx");
        Double harga = angka(r.get("normal_harga")), durasi = angka(r.get("durasi_menit"));
        if (nm.isEmpty() || kategori.isEmpty()) return gagal("Nama dan kategori paket wajib diisi");
        if (harga == null || harga <= 0) return gagal("Harga paket tidak valid");
        if (durasi == null || durasi <= 0 || durasi % 15 != 0) return gagal("Durasi harus kelipatan 15 menit");
        Paket k = pakets.get(r.get("paket_id"));
        if (k == null && !r.get("paket_id").isEmpty()) return gagal("Paket tidak ditemukan");
        boolean baru = k == null;
        if (baru) { // kiriman ulang yang sama tidak membuat paket ganda
            k = pakets.values().stream().filter(x -> x.nm.equalsIgnoreCase(nm) && x.kategori.equalsIgnoreCase(kategori)
                    && x.harga == harga.longValue() && x.durasi == durasi.intValue()).findFirst().orElse(null);
            baru = k == null;
        }
        if (baru) {
            k = new Paket();
            k.id = String.valueOf(pakets.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
            k.foto = r.get("nama_foto_lama");
        }
        String foto = r.get("foto_base64");
        if (!foto.isEmpty()) {
            byte[] isi = base64(foto);
            if (isi == null) return gagal("Foto paket tidak valid");
            k.foto = simpanFile("", "paket_" + k.id, isi, "foto.jpg");
        }
        k.nm = nm; k.kategori = kategori; k.harga = harga.longValue(); k.durasi = durasi.intValue();
        k.desk = r.get("deskripsi_tx"); k.fasil = r.get("fasilitas_tx"); k.active = r.get("active_st").equals("0") ? 0 : 1;
        if (baru) {
            pakets.put(k.id, k);
            catat("PAKET-" + k.id, "Paket baru " + k.nm + " ditambahkan");
            if (k.active == 1) notifPeran("customer", "paket", k.id, "Paket Baru: " + k.nm, "Paket " + k.nm + " (" + k.kategori + ") sudah bisa dipesan mulai " + rupiah(k.harga) + ".");
        }
        return sukses(baru ? "Paket berhasil ditambahkan" : "Paket berhasil diperbarui", o("paket_id", k.id, "thumbnail_foto", k.foto));
    }

    // ==== Promo ====
    private Map<String, Object> promoJson(Promo x) {
        return o("promo_id", x.id, "promo_nm", x.nm, "kode_promo", x.kode, "tipe_potongan", x.tipe, "potongan_nominal", x.potongan,
                "min_pembelian", x.minBeli, "maks_potongan", x.maksPot, "kuota_promo", x.kuota, "mulai_tgl", x.mulaiTgl,
                "selesai_tgl", x.selesaiTgl, "mulai_jam", x.mulaiJam, "selesai_jam", x.selesaiJam, "wajib_upload_st", x.wajib,
                "instruksi_syarat", x.instruksi, "active_st", x.active);
    }

    /** null bila sekarang di dalam masa berlaku promo, selain itu pesan penolakan. */
    private String cekMasaPromo(Promo x) {
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        LocalDateTime mulai = LocalDate.parse(x.mulaiTgl).atTime(LocalTime.parse(x.mulaiJam));
        LocalDateTime selesai = LocalDate.parse(x.selesaiTgl).atTime(LocalTime.parse(x.selesaiJam));
        if (now.isBefore(mulai)) return "Promo belum berlaku, mulai " + x.mulaiTgl;
        if (now.isAfter(selesai)) return "Promo sudah berakhir";
        return null;
    }

    private String cekPromoBerlaku(Promo x, double total) {
        if (x.active != 1) return "Promo sedang tidak aktif";
        String masa = cekMasaPromo(x);
        if (masa != null) return masa;
        if (x.kuota <= 0) return "Kuota promo sudah habis";
        if (total < x.minBeli) return "Minimal pembelian " + rupiah((long) x.minBeli) + " untuk memakai promo ini";
        return null;
    }

    private Object cekPromo(Req r) {
        String kode = r.get("kode_promo");
        Double total = angka(r.get("total_belanja"));
        if (kode.isEmpty()) return gagal("Kode promo wajib diisi");
        if (total == null) return gagal("Total belanja tidak valid");
        Promo x = promos.values().stream().filter(p -> !p.kode.isEmpty() && p.kode.equalsIgnoreCase(kode)).findFirst().orElse(null);
        if (x == null) return gagal("Kode promo tidak ditemukan");
        String salah = cekPromoBerlaku(x, total);
        if (salah != null) return gagal(salah);
        double hemat = x.tipe.equalsIgnoreCase("persen") ? total * x.potongan / 100 : x.potongan;
        if (x.tipe.equalsIgnoreCase("persen") && x.maksPot > 0) hemat = Math.min(hemat, x.maksPot);
        hemat = Math.min(hemat, total);
        return sukses("Promo berhasil dipakai, hemat " + rupiah(Math.round(hemat)), o("promo_id", x.id, "kode_promo", x.kode,
                "potongan", x.potongan, "maks_potongan", x.maksPot, "tipe_potongan", x.tipe, "wajib_upload", x.wajib,
                "instruksi_syarat", x.instruksi, "min_pembelian", x.minBeli, "total_potongan", Math.round(hemat)));
    }

    private Object hapusPromo(Req r) {
        if (bukanAdmin(r)) return gagal(SESI_TIDAK_VALID);
        return promos.remove(r.get("promo_id")) == null ? gagal("Promo tidak ditemukan") : sukses("Promo berhasil dihapus", null);
    }

    private Object simpanPromo(Req r) {
        if (bukanAdmin(r)) return gagal(SESI_TIDAK_VALID);
        String nm = r.get("promo_nm"), kode = r.get("kode_promo"), tipe = r.get("tipe_potongan");
        Double pot = angka(r.get("potongan_nominal")), min = angka(or(r.get("min_pembelian"), "0")),
                maks = angka(or(r.get("maks_potongan"), "0")), kuota = angka(or(r.get("kuota_promo"), "0"));
        LocalDate mulai = tgl(r.get("mulai_tgl")), selesai = tgl(r.get("selesai_tgl"));
        LocalTime jamMulai = jam(or(r.get("mulai_jam"), "00:00:00")), jamSelesai = jam(or(r.get("selesai_jam"), "23:59:00"));
        if (nm.isEmpty()) return gagal("Nama promo wajib diisi");
        if (!tipe.equals("nominal") && !tipe.equals("persen")) return gagal("Tipe potongan harus nominal atau persen");
        if (pot == null || pot <= 0 || (tipe.equals("persen") && pot > 100)) return gagal("Nilai potongan tidak valid");
        if (min == null || maks == null || kuota == null || min < 0 || maks < 0 || kuota < 0) return gagal("Angka promo tidak valid");
        if (mulai == null || selesai == null || jamMulai == null || jamSelesai == null) return gagal("Tanggal atau jam promo tidak valid");
        if (mulai.atTime(jamMulai).isAfter(selesai.atTime(jamSelesai))) return gagal("Tanggal mulai tidak boleh melewati tanggal selesai");
        Promo x = promos.get(r.get("promo_id"));
        if (x == null && !r.get("promo_id").isEmpty()) return gagal("Promo tidak ditemukan");
        Promo sama = kode.isEmpty() ? null : promos.values().stream().filter(p -> p.kode.equalsIgnoreCase(kode)).findFirst().orElse(null);
        if (x == null && sama != null && sama.nm.equalsIgnoreCase(nm)) x = sama; // kiriman ulang yang sama
        else if (sama != null && sama != x) return gagal("Kode promo " + kode + " sudah dipakai promo lain");
        boolean baru = x == null;
        if (baru) {
            x = new Promo();
            x.id = String.valueOf(promos.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
        }
        x.nm = nm; x.kode = kode; x.tipe = tipe; x.potongan = pot; x.minBeli = min; x.maksPot = maks; x.kuota = kuota.intValue();
        x.mulaiTgl = mulai.format(TGL); x.selesaiTgl = selesai.format(TGL); x.mulaiJam = jamMulai.format(JAM); x.selesaiJam = jamSelesai.format(JAM);
        x.wajib = r.get("wajib_upload_st").equals("1") ? 1 : 0; x.instruksi = r.get("instruksi_syarat"); x.active = r.get("active_st").equals("0") ? 0 : 1;
        if (baru) {
            promos.put(x.id, x);
            catat("PROMO-" + x.id, "Promo baru " + x.nm + " ditambahkan");
            if (x.active == 1) notifPeran("customer", "promo", x.id, "Promo Baru: " + x.nm, (x.kode.isEmpty() ? "Promo baru" : "Pakai kode " + x.kode)
                    + " untuk potongan " + (tipe.equals("persen") ? Math.round(x.potongan) + "%" : rupiah(Math.round(x.potongan))) + " sampai " + x.selesaiTgl + ".");
        }
        return sukses(baru ? "Promo berhasil ditambahkan" : "Promo berhasil diperbarui", o("promo_id", x.id));
    }

    // ==== Metode pembayaran ====
    private Map<String, Object> metodeJson(Metode m, Req r) {
        return o("metode_id", m.id, "tipe_metode", m.tipe, "nama_metode", m.nama, "rekening_no", m.rek, "atas_nama", m.atasNama,
                "qris_gambar", m.qris, "qris_gambar_url", m.qris.isEmpty() ? "" : r.base + "uploads/qris/" + m.qris, "active_st", m.active);
    }

    private Object simpanMetode(Req r) {
        String tipe = r.get("tipe_metode"), nama = r.get("nama_metode"), atas = r.get("atas_nama"), rek = r.get("rekening_no");
        if (!tipe.equals("Transfer Bank") && !tipe.equals("QRIS")) return gagal("Tipe metode harus Transfer Bank atau QRIS");
        if (nama.isEmpty() || atas.isEmpty()) return gagal("Nama dan Atas Nama harus diisi");
        if (tipe.equals("Transfer Bank") && (rek.isEmpty() || rek.equals("-"))) return gagal("Nomor rekening harus diisi");
        if (tipe.equals("QRIS")) rek = "-";
        Metode m = null;
        if (!r.get("metode_id").isEmpty()) {
            m = metodes.get(r.get("metode_id"));
            if (m == null || m.dihapus) return gagal("Metode pembayaran tidak ditemukan");
        } else { // kiriman ulang yang sama tidak membuat metode ganda
            String rekF = rek;
            m = metodes.values().stream().filter(x -> !x.dihapus && x.tipe.equals(tipe) && x.nama.equalsIgnoreCase(nama) && x.rek.equals(rekF)).findFirst().orElse(null);
        }
        byte[] gambar = null;
        if (!r.get("qris_gambar_base64").isEmpty() && tipe.equals("QRIS")) {
            gambar = base64(r.get("qris_gambar_base64"));
            if (gambar == null) return gagal("Gambar QRIS tidak valid");
        }
        if (tipe.equals("QRIS") && gambar == null && (m == null || m.qris.isEmpty())) return gagal("Gambar QRIS wajib diunggah");
        boolean baru = m == null;
        if (baru) {
            m = new Metode();
            m.id = String.valueOf(metodes.size() + 1);
            metodes.put(m.id, m);
        }
        m.tipe = tipe; m.nama = nama; m.atasNama = atas; m.rek = rek; m.active = r.get("active_st").equals("0") ? 0 : 1;
        if (gambar != null) m.qris = simpanFile("qris/", "qris_" + m.id, gambar, "qris.png");
        if (!tipe.equals("QRIS")) m.qris = "";
        return sukses(baru ? "Metode pembayaran berhasil ditambahkan" : "Metode pembayaran berhasil diperbarui", o("metode_id", m.id));
    }

    private Object hapusMetode(Req r) {
        Metode m = metodes.get(r.get("metode_id"));
        if (m == null || m.dihapus) return gagal("Metode pembayaran tidak ditemukan");
        m.dihapus = true; // pesanan lama tetap bisa menampilkan nama metodenya
        return sukses("Metode pembayaran berhasil dihapus", null);
    }

    // ==== Jadwal ====
    private Object tambahTutup(Req r) {
        LocalDate d = tgl(r.get("tgl_tutup"));
        String ket = r.get("keterangan_tx");
        if (d == null) return gagal("Format tanggal tidak valid");
        if (ket.isEmpty()) return gagal("Keterangan wajib diisi");
        if (d.isBefore(LocalDate.now())) return gagal("Tanggal sudah lewat");
        if (tutupPada(d.format(TGL)) != null) return gagal("Tanggal " + d.format(TGL) + " sudah ada di jadwal tutup");
        Tutup t = new Tutup();
        t.id = String.valueOf(tutups.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
        t.tgl = d.format(TGL); t.ket = ket;
        tutups.put(t.id, t);
        return sukses("Jadwal tutup berhasil disimpan", o("tutup_id", t.id));
    }

    private Tutup tutupPada(String tanggal) {
        return tutups.values().stream().filter(t -> t.tgl.equals(tanggal)).findFirst().orElse(null);
    }

    private int durasi(Reservasi x) {
        Paket k = pakets.get(x.paketId);
        return k == null || k.durasi <= 0 ? 30 : k.durasi;
    }

    /** Reservasi yang masih memakai slot: belum batal, belum kedaluwarsa, tidak ditolak. */
    private List<Reservasi> memakaiSlot(String tanggal, String kecuali) {
        return reservasis.values().stream().filter(x -> x.tgl.equals(tanggal) && !x.id.equals(kecuali)
                && (x.st.equals("Pending") || LUNAS.contains(x.st))).toList();
    }

    /** null bila tanggal buka dan jam [mulai, mulai+durasi) tidak bertabrakan, selain itu pesan penolakan. */
    private String cekJadwal(LocalDate d, LocalTime t, int dur, String kecuali) {
        LocalDateTime now = LocalDateTime.now();
        if (d.atTime(t).isBefore(now)) return "Jadwal yang dipilih sudah lewat";
        Tutup tutup = tutupPada(d.format(TGL));
        if (tutup != null) return "Studio tutup pada tanggal " + tutup.tgl + " (" + tutup.ket + ")";
        int mulai = t.toSecondOfDay() / 60;
        for (Reservasi x : memakaiSlot(d.format(TGL), kecuali)) {
            int s = LocalTime.parse(x.jam).toSecondOfDay() / 60;
            if (mulai < s + durasi(x) && s < mulai + dur) return "Jam " + t.format(JAM).substring(0, 5) + " sudah dipesan, silakan pilih jam lain";
        }
        return null;
    }

    /** Jam mulai (HH:mm:00) yang sudah terisi pada tanggal itu, termasuk slot yang tertutup durasi sesi. */
    private SortedSet<String> jamTerisi(String tanggal) {
        SortedSet<String> set = new TreeSet<>();
        boolean tutup = tutupPada(tanggal) != null;
        for (int m = SLOT_AWAL; m <= SLOT_AKHIR; m += 30) if (tutup) set.add(menit(m));
        for (Reservasi x : memakaiSlot(tanggal, "")) {
            int s = LocalTime.parse(x.jam).toSecondOfDay() / 60;
            set.add(menit(s));
            for (int m = SLOT_AWAL; m <= SLOT_AKHIR; m += 30) if (m >= s && m < s + durasi(x)) set.add(menit(m));
        }
        return set;
    }

    private Object bookedTimes(Req r) {
        LocalDate d = tgl(r.get("tanggal"));
        if (d == null) return gagal("Format tanggal tidak valid");
        return sukses("Jam terisi", new ArrayList<>(jamTerisi(d.format(TGL))));
    }

    private Object jadwalTerisi() {
        List<Object> out = new ArrayList<>();
        SortedSet<String> tanggal = new TreeSet<>();
        tutups.values().forEach(t -> tanggal.add(t.tgl));
        reservasis.values().forEach(x -> { if (jamTerisi(x.tgl).size() >= (SLOT_AKHIR - SLOT_AWAL) / 30 + 1) tanggal.add(x.tgl); });
        for (String t : tanggal) {
            Tutup tt = tutupPada(t);
            out.add(o("tanggal", t, "keterangan_tx", tt != null ? tt.ket : "Jadwal penuh", "jenis", tt != null ? "tutup" : "penuh"));
        }
        return sukses("Jadwal tutup dan tanggal penuh", out);
    }

    // ==== Reservasi & pembayaran ====
    private Object tambahBooking(Req r) {
        User u = users.get(r.get("user_id"));
        if (u == null) return gagal(SESI_TIDAK_VALID);
        Paket k = pakets.get(r.get("paket_id"));
        if (k == null || k.active != 1) return gagal("Paket tidak ditemukan atau sudah tidak tersedia");
        Metode m = metodes.get(r.get("metode_id"));
        if (m == null || m.dihapus || m.active != 1) return gagal("Silakan pilih metode pembayaran yang valid");
        LocalDate d = tgl(r.get("booking_tgl"));
        LocalTime t = jam(r.get("booking_jam"));
        if (d == null || t == null) return gagal("Tanggal atau jam booking tidak valid");
        Double harga = angka(r.get("final_harga")), diskon = angka(or(r.get("diskon_nominal"), "0")), orang = angka(or(r.get("tambahan_orang"), "0"));
        if (harga == null || harga < 0 || diskon == null || diskon < 0) return gagal("Harga pesanan tidak valid");
        if (orang == null || orang < 0 || orang > 40) return gagal("Jumlah tambahan orang tidak valid");
        String jadwal = cekJadwal(d, t, k.durasi, "");
        if (jadwal != null) return gagal(jadwal);
        Promo p = null;
        if (!r.get("promo_id").isEmpty()) {
            p = promos.get(r.get("promo_id"));
            if (p == null) return gagal("Promo tidak ditemukan");
            String salah = cekPromoBerlaku(p, harga + diskon);
            if (salah != null) return gagal(salah);
        }
        Reservasi x = buatReservasi(u, k, m, d.format(TGL), t.format(JAM), LocalDateTime.now(), harga);
        x.diskon = diskon; x.orang = orang.intValue(); x.kostum = or(r.get("sewa_kostum"), "Tidak Sewa"); x.catatan = r.get("catatan_tx");
        if (p != null) { x.promoId = p.id; x.kodePromo = p.kode; p.kuota--; }
        if (r.file.containsKey("foto_syarat"))
            x.fotoSyarat = simpanFile("syarat/", "syarat_" + x.bayarId, r.file.get("foto_syarat"), r.namaFile.get("foto_syarat"));
        notifPeran("admin", "transaksi", x.id, "Pesanan Baru", "Pesanan " + x.id + " dari " + u.nama + " (" + k.nm + ") untuk " + x.tgl + " " + x.jam.substring(0, 5) + " WIB.");
        notif(u.id, "transaksi", x.id, "Pesanan Dibuat", "Selesaikan pembayaran pesanan " + x.id + " sebelum " + x.batasBayar.format(WAKTU) + ".");
        catat(x.id, "Pesanan baru " + x.id + " dibuat oleh " + u.nama);
        return sukses("Booking berhasil dibuat, silakan selesaikan pembayaran", o("pembayaran_id", x.bayarId, "reservasi_id", x.id,
                "expired_at", x.batasBayar.format(WAKTU), "sisa_detik", sisaDetik(x)));
    }

    private Reservasi buatReservasi(User u, Paket k, Metode m, String tanggal, String jamSesi, LocalDateTime dibuat, double harga) {
        Reservasi x = new Reservasi();
        seq++;
        x.id = "INV-" + dibuat.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "-" + String.format("%04d", seq);
        x.bayarId = String.valueOf(seq);
        x.userId = u.id; x.paketId = k.id; x.metodeId = m.id; x.tgl = tanggal; x.jam = jamSesi; x.harga = harga;
        x.kostum = "Tidak Sewa"; x.catatan = ""; x.st = "Pending"; x.dibuat = dibuat.format(WAKTU);
        x.batasBayar = dibuat.plusSeconds(batasBayarDetik);
        reservasis.put(x.id, x);
        return x;
    }

    private Reservasi byBayar(String id) {
        return reservasis.values().stream().filter(x -> x.bayarId.equals(id)).findFirst().orElse(null);
    }

    /** Detik tersisa untuk membayar; 0 bila sudah ada bukti, sudah diproses atau waktunya habis. */
    private long sisaDetik(Reservasi x) {
        if (!x.st.equals("Pending") || !x.validasi.equals("Pending") || !x.bukti.isEmpty()) return 0;
        return Math.max(0, Duration.between(LocalDateTime.now(), x.batasBayar).getSeconds());
    }

    /** Pesanan Pending tanpa bukti yang batas bayarnya lewat menjadi Expired (slotnya bebas lagi). */
    private void sapuKedaluwarsa() {
        LocalDateTime now = LocalDateTime.now();
        for (Reservasi x : reservasis.values()) {
            if (x.st.equals("Pending") && x.validasi.equals("Pending") && x.bukti.isEmpty() && now.isAfter(x.batasBayar)) {
                x.st = "Expired"; x.validasi = "Expired";
                catat(x.id, "Pesanan " + x.id + " dibatalkan otomatis karena batas waktu pembayaran habis");
            }
        }
    }

    private Object batalOtomatis(Req r) {
        Reservasi x = byBayar(r.get("pembayaran_id"));
        if (x == null) return gagal("Data pembayaran tidak ditemukan");
        if (x.validasi.equals("Expired")) return sukses("Pesanan dibatalkan karena batas waktu pembayaran habis", null);
        if (!x.bukti.isEmpty()) return gagal("Bukti pembayaran sudah dikirim, pesanan tidak dibatalkan");
        if (!x.validasi.equals("Pending")) return gagal("Pesanan sudah diproses (" + x.validasi + ")");
        return gagal("Batas waktu pembayaran belum habis");
    }

    private Object detailPembayaran(Req r) {
        Reservasi x = byBayar(r.get("pembayaran_id"));
        if (x == null) return gagal("Data pembayaran tidak ditemukan");
        return sukses("Detail pembayaran", List.of(pilih(rinci(x), "pembayaran_id", "reservasi_id", "validasi_st", "final_harga",
                "tipe_metode", "nama_metode", "atas_nama", "rekening_no", "qris_gambar", "sisa_detik", "expired_at", "transfer_bukti")));
    }

    private Object konfirmasiBayar(Req r) {
        Reservasi x = byBayar(r.get("pembayaran_id"));
        if (x == null) return gagal("Data pembayaran tidak ditemukan");
        if (!x.validasi.equals("Pending") || !x.st.equals("Pending"))
            return gagal(x.validasi.equals("Expired") ? "Batas waktu pembayaran sudah habis" : "Pesanan ini tidak lagi menunggu pembayaran");
        if (r.get("pengirim_nm").isEmpty() || r.get("asal_bank").isEmpty()) return gagal("Nama pengirim dan asal bank wajib diisi");
        byte[] bukti = r.file.get("file_bukti");
        if (bukti == null || bukti.length == 0) return gagal("Foto bukti pembayaran wajib diunggah");
        x.bukti = simpanFile("bukti/", "bukti_" + x.bayarId, bukti, r.namaFile.get("file_bukti"));
        x.pengirim = r.get("pengirim_nm"); x.asalBank = r.get("asal_bank");
        notifPeran("admin", "transaksi", x.id, "Bukti Pembayaran Baru", "Pesanan " + x.id + " menunggu verifikasi pembayaran.");
        catat(x.id, "Bukti pembayaran " + x.id + " diunggah, menunggu validasi");
        return sukses("Bukti pembayaran berhasil dikirim, menunggu verifikasi admin", null);
    }

    private Object getRiwayat(Req r) {
        User u = sesi(r);
        if (u == null || !u.id.equals(r.get("user_id"))) return gagal(SESI_TIDAK_VALID);
        String f = r.get("status_filter");
        return daftar(reservasis.values().stream().filter(x -> x.userId.equals(u.id)).filter(x -> switch (f) {
                    case "Pending" -> x.st.equals("Pending");
                    case "Sukses" -> LUNAS.contains(x.st) && !x.st.equals("Active");
                    case "Dibatalkan" -> !x.st.equals("Pending") && !LUNAS.contains(x.st);
                    default -> true;
                }).sorted(Comparator.comparing((Reservasi x) -> x.dibuat).thenComparing(x -> Integer.parseInt(x.bayarId)).reversed())
                .map(x -> (Object) pilih(rinci(x), "reservasi_id", "pembayaran_id", "created_at", "reservasi_st", "paket_nm",
                        "booking_tgl", "booking_jam", "final_harga", "thumbnail_foto")).toList(), "Belum ada pesanan");
    }

    private Object detailRiwayat(Req r) {
        Reservasi x = reservasis.get(r.get("reservasi_id"));
        if (x == null) return gagal("Data pesanan tidak ditemukan");
        return sukses("Detail pesanan", List.of(pilih(rinci(x), "reservasi_id", "pembayaran_id", "paket_id", "paket_nm", "normal_harga",
                "durasi_menit", "thumbnail_foto", "tambahan_orang", "sewa_kostum", "promo_id", "kode_promo", "catatan_tx", "final_harga",
                "diskon_nominal", "metode_id", "nama_metode", "tipe_metode", "booking_tgl", "booking_jam", "reservasi_st", "validasi_st",
                "gdrive_link", "transfer_bukti", "upload_tgl", "reschedule_count", "sisa_detik", "expired_at", "created_at")));
    }

    private Object batalkanReservasi(Req r) {
        Reservasi x = reservasis.get(r.get("reservasi_id"));
        if (x == null) return gagal("Data pesanan tidak ditemukan");
        if (!x.st.equals("Pending") && !(x.st.equals("Verified") && x.gdrive.isEmpty()))
            return gagal(LUNAS.contains(x.st) ? "Pesanan tidak dapat dibatalkan karena sesi sudah diproses" : "Pesanan ini sudah dibatalkan");
        x.st = "Batal"; x.validasi = "Batal";
        notifPeran("admin", "transaksi", x.id, "Pesanan Dibatalkan", "Pesanan " + x.id + " dibatalkan oleh pelanggan.");
        catat(x.id, "Pesanan " + x.id + " dibatalkan pelanggan");
        return sukses("Pesanan berhasil dibatalkan", null);
    }

    private Object reschedule(Req r) {
        Reservasi x = reservasis.get(r.get("reservasi_id"));
        if (x == null) return gagal("Data pesanan tidak ditemukan");
        if (!x.st.equals("Pending") && !x.st.equals("Verified")) return gagal("Pesanan dengan status " + x.st + " tidak dapat dijadwal ulang");
        if (!x.gdrive.isEmpty()) return gagal("Foto sudah dikirim, jadwal tidak dapat diubah");
        if (x.resch >= 1) return gagal("Jadwal hanya dapat diubah satu kali");
        LocalDate d = tgl(r.get("booking_tgl"));
        LocalTime t = jam(r.get("booking_jam"));
        if (d == null || t == null) return gagal("Tanggal atau jam tidak valid");
        if (d.format(TGL).equals(x.tgl) && t.format(JAM).equals(x.jam)) return gagal("Jadwal baru sama dengan jadwal lama");
        String jadwal = cekJadwal(d, t, durasi(x), x.id);
        if (jadwal != null) return gagal(jadwal);
        String lama = x.tgl + " " + x.jam.substring(0, 5);
        x.tgl = d.format(TGL); x.jam = t.format(JAM); x.resch++;
        notifPeran("admin", "transaksi", x.id, "Jadwal Diubah", "Pesanan " + x.id + " pindah dari " + lama + " ke " + x.tgl + " " + x.jam.substring(0, 5) + " WIB.");
        catat(x.id, "Jadwal " + x.id + " diubah ke " + x.tgl + " " + x.jam.substring(0, 5));
        return sukses("Jadwal berhasil dipindahkan", null);
    }

    private Object inputLink(Req r) {
        Reservasi x = reservasis.get(r.get("reservasi_id"));
        String link = r.get("gdrive_link");
        if (x == null) return gagal("Data pesanan tidak ditemukan");
        if (!link.toLowerCase(Locale.ROOT).matches("https?://\\S+")) return gagal("Link harus diawali http:// atau https://");
        if (!LUNAS.contains(x.st)) return gagal("Pesanan belum lunas, link tidak dapat dikirim");
        x.gdrive = link; x.kirim = "TERKIRIM"; x.uploadTgl = sekarang();
        notif(x.userId, "distribusi", x.id, "Foto Sudah Siap", "Foto pesanan " + x.id + " sudah bisa diunduh. Link berlaku 7 hari.");
        catat(x.id, "Foto " + x.id + " telah didistribusikan ke pelanggan");
        return sukses("Link foto berhasil dikirim ke pelanggan", null);
    }

    /** Semua kolom satu reservasi (dengan paket, pelanggan, metode dan pembayarannya); tiap endpoint memilih kuncinya. */
    private Map<String, Object> rinci(Reservasi x) {
        User u = users.get(x.userId);
        Paket k = pakets.get(x.paketId);
        Metode m = metodes.get(x.metodeId);
        String nama = u == null ? "" : u.nama, paket = k == null ? "" : k.nm;
        return o("reservasi_id", x.id, "invoice", x.id, "invoice_no", x.id, "pembayaran_id", x.bayarId,
                "user_id", x.userId, "lengkap_nm", nama, "nama_lengkap", nama, "no_hp", u == null ? "" : u.wa,
                "paket_id", x.paketId, "paket_nm", paket, "nama_paket", paket, "normal_harga", k == null ? 0 : k.harga,
                "durasi_menit", durasi(x), "thumbnail_foto", k == null ? "" : k.foto,
                "tambahan_orang", x.orang, "sewa_kostum", x.kostum, "promo_id", x.promoId, "kode_promo", x.kodePromo,
                "catatan_tx", x.catatan, "final_harga", x.harga, "diskon_nominal", x.diskon,
                "metode_id", x.metodeId, "nama_metode", m == null ? "" : m.nama, "tipe_metode", m == null ? "" : m.tipe,
                "atas_nama", m == null ? "" : m.atasNama, "rekening_no", m == null ? "" : m.rek, "qris_gambar", m == null ? "" : m.qris,
                "booking_tgl", x.tgl, "booking_jam", x.jam, "reservasi_st", x.st, "validasi_st", x.validasi,
                "transfer_bukti", x.bukti, "pengirim_nm", x.pengirim, "asal_bank", x.asalBank, "foto_syarat_promo", x.fotoSyarat,
                "gdrive_link", x.gdrive, "status_kirim", x.kirim, "upload_tgl", x.uploadTgl, "reschedule_count", x.resch,
                "sisa_detik", sisaDetik(x), "expired_at", x.batasBayar.format(WAKTU), "created_at", x.dibuat);
    }

    // ==== Data contoh ====
    private void seed() {
        user("1", "Admin Koneksi", "admin@koneksistudio.com", "6281234567890", "admin", "Admin123");
        User budi = user("2", "Budi Santoso", "pelanggan@koneksistudio.com", "6281311112222", "customer", "Pelanggan123");
        user("3", "Sari Wulandari", "sari@koneksistudio.com", "6281298765432", "customer", "Sari12345");

        paket("Thematic Classic", "Thematic", 150000, 30, "koneksi1", "Foto bertema dengan properti pilihan untuk 1-2 orang.");
        paket("Thematic Family", "Thematic", 300000, 60, "koneksi2", "Sesi tema keluarga hingga 5 orang.");
        paket("Art Box Solo", "Art Box", 175000, 30, "koneksi3", "Foto kreatif di dalam kotak seni berwarna.");
        paket("Art Box Couple", "Art Box", 250000, 45, "koneksi4", "Art box untuk berdua dengan dua pilihan warna.");
        paket("Grayscale Portrait", "Grayscale", 125000, 15, "koneksi5", "Potret hitam putih klasik yang elegan.");
        paket("Grayscale Group", "Grayscale", 275000, 45, "koneksi6", "Foto grup hitam putih hingga 6 orang.");

        LocalDate today = LocalDate.now();
        promo("Hemat 20 Ribu", "HEMAT20K", "nominal", 20000, 100000, 0, 50, 0, "", today);
        promo("Diskon 10%", "DISKON10", "persen", 10, 0, 30000, 30, 0, "", today);
        promo("Promo Pelajar", "PELAJAR", "persen", 15, 100000, 40000, 20, 1, "Unggah foto kartu pelajar/mahasiswa yang masih berlaku.", today);

        Metode bca = metode("Transfer Bank", "Bank BCA", "1234567890", "Koneksi Studio");
        Metode qris = metode("QRIS", "QRIS Koneksi Studio", "-", "Koneksi Studio");
        qris.qris = "qris_koneksi.png";
        files.put("uploads/qris/" + qris.qris, gambar(7, new Color(20, 20, 20)));
        files.put("uploads/bukti/bukti_demo.png", gambar(3, new Color(21, 101, 192)));

        Tutup t = new Tutup();
        t.id = "1"; t.tgl = today.plusDays(6).format(TGL); t.ket = "Libur perawatan studio";
        tutups.put(t.id, t);

        // Sesi hari ini yang sudah lunas, jamnya masih nanti.
        LocalTime n = LocalTime.now();
        int nanti = Math.max(SLOT_AWAL, ((n.getHour() * 60 + n.getMinute() + 60) / 30 + 1) * 30);
        Reservasi a = buatReservasi(budi, pakets.get("1"), bca, today.format(TGL), nanti >= 24 * 60 ? "23:30:00" : menit(nanti),
                LocalDateTime.now().minusDays(2), 150000);
        a.st = "Verified"; a.validasi = "Verified"; a.bukti = "bukti_demo.png"; a.pengirim = "Budi Santoso"; a.asalBank = "BCA";
        notif(budi.id, "transaksi", a.id, "Pembayaran Diterima", "Pembayaran pesanan " + a.id + " sudah diverifikasi.");
        catat(a.id, "Pembayaran " + a.id + " telah divalidasi admin");
        // Sesi beberapa hari lalu yang selesai dan fotonya sudah dikirim.
        Reservasi b = buatReservasi(budi, pakets.get("3"), qris, today.minusDays(3).format(TGL), "10:00:00",
                LocalDateTime.now().minusDays(5), 155000);
        b.promoId = "1"; b.kodePromo = "HEMAT20K"; b.diskon = 20000;
        b.st = "Selesai"; b.validasi = "Verified"; b.bukti = "bukti_demo.png"; b.pengirim = "Budi Santoso"; b.asalBank = "GoPay";
        b.gdrive = "https://drive.google.com/drive/folders/koneksi-studio-demo"; b.kirim = "TERKIRIM";
        b.uploadTgl = today.minusDays(2).atTime(15, 0).format(WAKTU);
        notif(budi.id, "distribusi", b.id, "Foto Sudah Siap", "Foto pesanan " + b.id + " sudah bisa diunduh. Link berlaku 7 hari.");
        catat(b.id, "Foto " + b.id + " telah didistribusikan ke pelanggan");
        // Pesanan beberapa hari lagi: bukti sudah diunggah, menunggu verifikasi admin.
        Reservasi c = buatReservasi(budi, pakets.get("4"), bca, today.plusDays(3).format(TGL), "13:00:00",
                LocalDateTime.now().minusMinutes(30), 269000);
        c.orang = 1; c.bukti = "bukti_demo.png"; c.pengirim = "Budi Santoso"; c.asalBank = "BCA";
        notifPeran("admin", "transaksi", c.id, "Bukti Pembayaran Baru", "Pesanan " + c.id + " menunggu verifikasi pembayaran.");
        catat(c.id, "Bukti pembayaran " + c.id + " diunggah, menunggu validasi");
    }

    private User user(String id, String nama, String email, String wa, String role, String pass) {
        User u = new User();
        u.id = id; u.nama = nama; u.email = email; u.wa = wa; u.role = role; u.hash = sha256(pass);
        users.put(id, u);
        return u;
    }

    private void paket(String nm, String kategori, long harga, int durasi, String foto, String desk) {
        Paket k = new Paket();
        k.id = String.valueOf(pakets.size() + 1); k.nm = nm; k.kategori = kategori; k.harga = harga; k.durasi = durasi;
        k.foto = foto; k.desk = desk; k.active = 1;
        k.fasil = "Sesi " + durasi + " menit\\nSemua file digital\\n5 foto edit\\n1 cetak 4R"; // "\n" harfiah, diganti baris baru oleh aplikasi
        pakets.put(k.id, k);
    }

    private void promo(String nm, String kode, String tipe, double pot, double min, double maks, int kuota, int wajib, String instruksi, LocalDate today) {
        Promo x = new Promo();
        x.id = String.valueOf(promos.size() + 1); x.nm = nm; x.kode = kode; x.tipe = tipe; x.potongan = pot; x.minBeli = min;
        x.maksPot = maks; x.kuota = kuota; x.wajib = wajib; x.instruksi = instruksi; x.active = 1;
        x.mulaiTgl = today.minusDays(7).format(TGL); x.selesaiTgl = today.plusDays(30).format(TGL);
        x.mulaiJam = "00:00:00"; x.selesaiJam = "23:59:00";
        promos.put(x.id, x);
    }

    private Metode metode(String tipe, String nama, String rek, String atas) {
        Metode m = new Metode();
        m.id = String.valueOf(metodes.size() + 1); m.tipe = tipe; m.nama = nama; m.rek = rek; m.atasNama = atas; m.active = 1;
        metodes.put(m.id, m);
        return m;
    }

    /** PNG kecil bergaya kode QR (tanpa teks, jadi tidak butuh font). */
    private static byte[] gambar(int benih, Color warna) {
        try {
            BufferedImage img = new BufferedImage(232, 232, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 232, 232);
            Random rnd = new Random(benih);
            g.setColor(warna);
            for (int y = 0; y < 25; y++) for (int x = 0; x < 25; x++) if (rnd.nextBoolean()) g.fillRect(16 + x * 8, 16 + y * 8, 8, 8);
            for (int[] f : new int[][]{{16, 16}, {160, 16}, {16, 160}}) {
                g.setColor(Color.WHITE); g.fillRect(f[0], f[1], 64, 64);
                g.setColor(warna); g.fillRect(f[0], f[1], 56, 56);
                g.setColor(Color.WHITE); g.fillRect(f[0] + 8, f[1] + 8, 40, 40);
                g.setColor(warna); g.fillRect(f[0] + 16, f[1] + 16, 24, 24);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ==== Bantuan ====
    private User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    /** Menyimpan file unggahan di memori dan mengembalikan nama file polos yang disimpan di data. */
    private String simpanFile(String folder, String awalan, byte[] isi, String namaAsli) {
        String ext = switch (tipeGambar(isi)) {
            case "image/png" -> ".png";
            case "image/gif" -> ".gif";
            case "image/webp" -> ".webp";
            default -> ".jpg";
        };
        String nama = awalan + "_" + System.currentTimeMillis() % 100000000 + "_" + files.size() + ext;
        files.put("uploads/" + folder + nama, isi);
        return nama;
    }

    private static String tipeGambar(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "image/jpeg";
    }

    private static byte[] base64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s.substring(s.indexOf(',') + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static LocalDate tgl(String s) {
        try { return LocalDate.parse(s.trim(), TGL); } catch (Exception e) { return null; }
    }

    private static LocalTime jam(String s) {
        try { return LocalTime.parse(s.trim()); } catch (Exception e) { return null; }
    }

    private static Double angka(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return null; }
    }

    private static String or(String s, String bawaan) { return s == null || s.isEmpty() ? bawaan : s; }

    private static String menit(int m) { return String.format("%02d:%02d:00", m / 60, m % 60); }

    private static String sekarang() { return LocalDateTime.now().format(WAKTU); }

    private static String rupiah(long v) { return "Rp " + String.format(Locale.ROOT, "%,d", v).replace(',', '.'); }

    private static <T> List<T> terbalik(List<T> l) {
        List<T> c = new ArrayList<>(l);
        Collections.reverse(c);
        return c;
    }

    // ==== JSON ====
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> pilih(Map<String, Object> sumber, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, sumber.get(k));
        return m;
    }

    static Map<String, Object> sukses(String pesan, Object data) {
        Map<String, Object> m = o("status", "sukses", "pesan", pesan);
        if (data != null) m.put("data", data);
        return m;
    }

    static Map<String, Object> gagal(String pesan) { return o("status", "gagal", "pesan", pesan); }

    static Map<String, Object> kosong(String pesan) { return o("status", "kosong", "pesan", pesan, "data", List.of()); }

    /** Daftar berisi → "sukses"; daftar kosong → "kosong" (tetap dengan data []). */
    static Map<String, Object> daftar(List<?> rows, String pesanKosong) {
        return rows.isEmpty() ? kosong(pesanKosong) : sukses("Data ditemukan", rows);
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        tulis(sb, v);
        return sb.toString();
    }

    private static void tulis(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                tulis(sb, String.valueOf(e.getKey()));
                sb.append(':');
                tulis(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object x : c) { sb.append(sep); tulis(sb, x); sep = ","; }
            sb.append(']');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) sb.append('0');
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
            else sb.append(d);
        } else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                    }
                }
            }
            sb.append('"');
        }
    }
}
