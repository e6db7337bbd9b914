/*
 * Collects a shop's registration details and submits them for review. The address picker fills the
 * shop name, address and location fields, and the category picker fills the business type. Each of
 * the three photo slots goes from camera or gallery, to an upload token request, to an upload to
 * Qiniu storage, and the returned storage key is kept. Every network reply is posted to one
 * Handler, keyed by message code, which updates the screen on the main thread. Submitting checks
 * that every required field and all three keys are present, then posts them as a form; the
 * category list fetched at startup goes into a static list that TypeActivity reads.
 */
package com.selnolin.shopmanagement;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.http.UrlConverter;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private EditText et_fws;
    private EditText et_address;
    private EditText et_phone;
    private EditText et_id;

    /**
     * Built once in Qiniu(), which must run before the first upload because the token handler
     * calls put on it.
     */
    private UploadManager uploadManager;
    /**
     * Storage keys of the uploaded storefront, interior and licence photos. An empty string means
     * that slot has no finished upload, and submit refuses to go on until all three are set.
     */
    private String mt_path="";
    private String shop_path="";
    private String id_path="";
    /**
     * Request code for the address picker; the category picker uses 789, and the photo intents use
     * 1 for the camera and 2 for the gallery.
     */
    public static final int LOCATION_CODE = 888;
    /**
     * Location details set only from the address picker result; the strings stay null, and lat and
     * lng stay 0, until a place has been picked.
     */
    private String shopname;
    private double lat;
    private double lng;
    private String province;
    private String address;
    private String city_name;
    private String area;
    private String uid;
    /**
     * Category id and name returned by TypeActivity; submit is blocked while types is still empty.
     */
    private int typesid;
    private String types="";

    /**
     * Created anew for each upload and dismissed when that upload ends or a request fails.
     */
    private LoadingDialog loadingDialog;
    private ImageView mt_photo,shop_photo,id_photo;

    private File cameraSavePath;//拍照照片路径
    private Uri uri;
    /**
     * Local file path of the photo being uploaded; the uploader reads the file from this path.
     */
    private String photoPath;
    /**
     * Photo slot the current pick targets: "1" storefront, "2" interior, "3" licence. It is read
     * again when the upload completes, not when it starts.
     */
    private String type;

    /**
     * Upload token from the server, fetched again before every upload.
     */
    private String  Uptoken;
    private ImageView register_close;
    private Button register_commit;
    /**
     * Shared with TypeActivity, whose adapter is built on this same object, so it is refilled in
     * place (clear, then add) rather than replaced.
     */
    public static List<TagsBean.Result> tags=new ArrayList<>();
    private TextView et_type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, keeps it on and hides the navigation bar.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        this.getWindow().setStatusBarColor(Color.WHITE);
        setContentView(R.layout.register_layout);

        // The category list is requested first so that tags can be filled before the user opens
        // the category picker.
        getKinds("");

        et_fws=findViewById(R.id.et_fws);
        // The name and address fields take no focus or cursor, so their text can only come from
        // the address picker result, which keeps them in step with the location fields sent on
        // submit.
        et_fws.setCursorVisible(false);
        et_fws.setFocusable(false);
        et_fws.setFocusableInTouchMode(false);
        et_address=findViewById(R.id.et_address);
        et_address.setCursorVisible(false);
        et_address.setFocusable(false);
        et_address.setFocusableInTouchMode(false);
        et_phone=findViewById(R.id.et_phone);
        et_id=findViewById(R.id.et_id);
        mt_photo=findViewById(R.id.mt_photo);
        shop_photo=findViewById(R.id.shop_photo);
        id_photo=findViewById(R.id.id_photo);
        register_commit=findViewById(R.id.register_commit);
        register_close=findViewById(R.id.register_close);
        et_type=findViewById(R.id.et_type);
        // initEvents also builds the upload manager, so no upload can start before onCreate has
        // finished.
        initEvents();
    }

    private void initEvents() {
        Qiniu();//初始化七牛服务器
        et_fws.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //地址选择
                Intent intent = new Intent(RegisterActivity.this,MoreAddressActivity.class);
                // The picked place comes back in onActivityResult under LOCATION_CODE.
                startActivityForResult(intent,LOCATION_CODE);
            }
        });

        mt_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择门头照片
                type="1";
                // type is set before the chooser opens because the upload completion reads it to
                // decide which slot receives the key and preview.
                SelectPhoto();
            }
        });
        shop_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择店内照片
                type="2";
                SelectPhoto();
            }
        });
        id_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type="3";
                //选择营业照片
                SelectPhoto();
            }
        });
        register_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //提交审核
                String alias=et_fws.getText().toString();
                String address=et_address.getText().toString();
                String phone=et_phone.getText().toString();
                // et_id is not checked here; its text is sent as serverPhone.
                String id=et_id.getText().toString();
                // The checks run in screen order and stop at the first missing item, so only one
                // toast shows at a time.
                if(alias.equals("")){
                    Toast.makeText(RegisterActivity.this,"请输入店铺名！",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(address.equals("")){
                    Toast.makeText(RegisterActivity.this,"请输入店铺地址！",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(phone.equals("")){
                    Toast.makeText(RegisterActivity.this,"请输入您的电话！",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(mt_path.equals("")){
                    Toast.makeText(RegisterActivity.this,"请上传门头照！",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(shop_path.equals("")){
                    Toast.makeText(RegisterActivity.this,"请上传店内照！",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(id_path.equals("")){
                    Toast.makeText(RegisterActivity.this,"请上传营业执照！",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(types.equals("")){
                    Toast.makeText(RegisterActivity.this,"请选择您的经营类别！",Toast.LENGTH_SHORT).show();
                    return;
                }


                // typesid is the category's server id from TypeActivity.
                register(address,area,city_name,id_path,phone,province,id,mt_path,shop_path,shopname,uid,lat,lng,typesid);

            }
        });
        register_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //退出活动
                finish();
            }
        });

        et_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择经营类别
                Intent intent = new Intent(RegisterActivity.this,TypeActivity.class);
                // 789 must match the check in onActivityResult, which also requires result code
                // 999 from TypeActivity.
                startActivityForResult(intent,789);
            }
        });

    }

    /**
     * 拍照与图库的弹出框
     */
    private PopupWindow popupWindow;
    /**
     * Builds a fresh bottom popup on each call and dims the window while it shows. Each of the
     * three options dismisses the popup, which fires the dismiss listener that restores full
     * opacity. Camera and gallery then report back through onActivityResult.
     */
    private View SelectPhoto() {
        View view1 = LayoutInflater.from(this).inflate(R.layout.photo_choose, null);
        TextView tv_paishe = view1.findViewById(R.id.tv_paishe);
        TextView tv_photo = view1.findViewById(R.id.tv_photo);
        TextView tv_close = view1.findViewById(R.id.tv_close);
        tv_paishe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goCamera();
                popupWindow.dismiss();
            }
        });
        tv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPhotoAlbum();
                popupWindow.dismiss();
            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow = new PopupWindow(view1, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setTouchable(true);
        // Returning false lets every touch reach the popup's own views as usual.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.pop_photo_shape));
        popupWindow.showAtLocation(view1, Gravity.BOTTOM, 0, 0);
        // Dimming sets the whole activity window's alpha to 0.4, so the dismiss listener must
        // reset it to 1 or the screen stays faded.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        return view1;
    }

    //跳转到图库
    private void goPhotoAlbum() {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 2; the picked item's content URI is turned into a file path in
        // onActivityResult.
        startActivityForResult(intent, 2);
    }

    //跳转到相机
    private void goCamera(){
        // The target file sits at the root of external storage and is named by the current time in
        // milliseconds, so each shot gets a new file.
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //创建File对象，用于存储拍照后的图片
        cameraSavePath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            uri = FileProvider.getUriForFile(this, "com.example.hxd.pictest.fileprovider", cameraSavePath);
            openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            //否则使用Uri.fromFile(file)方法获取Uri
            uri = Uri.fromFile(cameraSavePath);
        }

        // EXTRA_OUTPUT makes the camera write the full image to that URI, so the result intent
        // carries no image and the path is rebuilt from cameraSavePath or uri.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(openCameraIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //相机胶卷返回
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoPath = String.valueOf(cameraSavePath);
            } else {
                photoPath = uri.getEncodedPath();
            }
            Log.d("拍照返回图片路径:", photoPath);

            // The upload starts right after each pick, and the slot it fills is taken from type.
            UptokenAndUpdate();

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            //图库返回
            photoPath = getPhotoFromPhotoAlbum.getRealPathFromUri(this, data.getData());
            // getRealPathFromUri maps the gallery's content URI to a file path, because the
            // uploader is given a path string.
            UptokenAndUpdate();
            Log.e("photoPath",photoPath);
        }else if(requestCode==LOCATION_CODE){
            //店铺地址返回
            if (RESULT_OK == resultCode) {
                // Keys read from the extras must match the ones MoreAddressActivity puts into its
                // result.
                Bundle bundle = data.getExtras();
                shopname = bundle.getString("location_text");
                lat = bundle.getDouble("location_lat");
                lng = bundle.getDouble("location_lng");
                province = bundle.getString("province");
                city_name=bundle.getString("city_name");
                area=bundle.getString("area");
                address=bundle.getString("address");
                uid=bundle.getString("uid");
                // The read-only fields show the picked address and name; submit's emptiness checks
                // read them back from here.
                et_address.setText(address);
                et_fws.setText(shopname);
            }
        }else if(requestCode==789&&resultCode==999){
            //类别返回
            types=data.getStringExtra("typesname");
            // typesid falls back to 0 if the extra is missing.
            typesid=data.getIntExtra("typesid",0);
            et_type.setText(types);
            // The darker text colour marks the category field as filled.
            et_type.setTextColor(getResources().getColor(R.color.qr_title_black));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the loading dialog, then asks the server for a fresh upload token. Both outcomes are
     * forwarded to handler as messages, 1 with the reply body or 10000 on failure, so the upload
     * and the UI changes run there.
     */
    private void UptokenAndUpdate() {

        loadingDialog=new LoadingDialog(this,"正在上传...",R.mipmap.ic_dialog_loading);
        loadingDialog.show();
        NetUtils.getInstance().getDataAsynFromNet("", AppUrl.getRegisterUptoken, new NetUtils.MyNetCall() {
            @Override
            public void success(Call call, Response response) throws IOException {
                // A response body can be read only once, so it is read here and passed on as a
                // string.
                String data_str=response.body().string();
                Message message=new Message();
                message.what=1;
                message.obj=data_str;
                handler.sendMessage(message);
            }

            @Override
            public void failed(Call call, IOException e) {
                Message message=new Message();
                message.what=10000;
                handler.sendMessage(message);

            }
        });

    }



    /**
     * Created on the main thread, so its messages run there. 1 means token received, start upload;
     * 2 means register reply; 3 means category list; 10000 means the token or register request failed.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                //解析Token,并上传文件
                String data_str=(String) msg.obj;
                Gson gson=new Gson();
                // The reply is parsed as JSON whose result field holds the token.
                final UptokenBean uptokenBean=gson.fromJson(data_str,UptokenBean.class);
                Uptoken=uptokenBean.getResult();

                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // The key is shopAuth/yyyy-MM-dd/ followed by a random UUID: grouped by upload day
                // and unique per upload, so picking a slot again uploads a new object and replaces
                // only the stored key.
                final String   newFileName= "shopAuth/"+simpleDateFormat.format(date)+"/"+ UUID.randomUUID();
                // Uploads the file at photoPath under that key with the token; the final null
                // passes no extra upload options.
                uploadManager.put(photoPath, newFileName, Uptoken,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                // type and photoPath are read here, when the upload finishes, so
                                // they must still describe the photo that was sent.
                                if (info.isOK()) {
                                    Log.e("type","type:"+type);
                                    Log.e("type","file:"+photoPath);
                                    // The storage key, not the local path, is what submit sends;
                                    // Glide only shows the local file as a preview.
                                    if(type.equals("1")){
                                        mt_path=newFileName;
                                        Glide.with(RegisterActivity.this).load(photoPath).into(mt_photo);
                                    }else if(type.equals("2")){
                                        shop_path=newFileName;
                                        Glide.with(RegisterActivity.this).load(photoPath).into(shop_photo);
                                    }else if(type.equals("3")){
                                        id_path=newFileName;
                                        Glide.with(RegisterActivity.this).load(photoPath).into(id_photo);
                                    }
                                    loadingDialog.dismiss();
                                    Toast.makeText(RegisterActivity.this,"上传成功",Toast.LENGTH_SHORT).show();
                                } else {
                                    loadingDialog.dismiss();
                                    Toast.makeText(RegisterActivity.this,"上传失败，请重试！",Toast.LENGTH_SHORT).show();
                                    Log.e("qiniu", "Upload Fail");
                                    //如果失败，这里可以把info信息上报自己的服务器，便于后面分析上传错误原因
                                }

                                Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                            }
                        }, null);

            }
            if(msg.what==2){
                //提交结果
                String data_str=(String) msg.obj;
                Log.e("js",data_str);
                Gson gson=new Gson();
                BaseBean baseBean=gson.fromJson(data_str,BaseBean.class);
                // Only code 100 closes the screen; 18008 and 18007 show their own messages, and
                // any other code shows nothing and leaves the form as it is.
                if(baseBean.getCode().equals("100")){
                    Toast.makeText(RegisterActivity.this,"提交成功，我们将在1-3个工作日进行审核，请留意短信通知",Toast.LENGTH_LONG).show();
                    RegisterActivity.this.finish();
                }
                if(baseBean.getCode().equals("18008")){

                    Toast.makeText(RegisterActivity.this,"您已提交过店铺认证，请勿重复提交!",Toast.LENGTH_LONG).show();
                }

                if(baseBean.getCode().equals("18007")){

                    Toast.makeText(RegisterActivity.this,"该服务商不存在，请检查后重新输入!",Toast.LENGTH_LONG).show();
                }

            }

            if(msg.what==3){
                //经营类别列表
                String data_str=(String) msg.obj;
                Gson gson=new Gson();
                Log.e("tags",data_str);
                TagsBean tagsBean=gson.fromJson(data_str,TagsBean.class);

                // Cleared before refilling so that a repeated load does not duplicate entries.
                tags.clear();
                for(int i=0;i<tagsBean.getResult().size();i++){
                    tags.add(tagsBean.getResult().get(i));
                }
                // The last entry of the server's list is dropped, so the picker shows every
                // category but the final one.
                tags.remove(tags.size()-1);

            }
            if(msg.what==10000){
                // A register request can only be sent after all three uploads, so loadingDialog
                // already exists when either the token or the register request fails.
                loadingDialog.dismiss();
                Toast.makeText(RegisterActivity.this,"网络异常，请重试！",Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Arguments map to the form fields as follows: id_path to licence, mt_path to shopCoverImg,
     * shop_path to shopImg, the et_id text to serverPhone, and typesid to tags.
     */
    private void register(String address,String area,String city,String licence,String phone,String province,String serverPhone,String shopCoverImg,String shopImg,String shopName,String uid,double lat,double lng,int tags) {
        // The skip-list map keeps its keys in alphabetical order and rejects null values, so each
        // string passed in must be non-null.
        Map<String,String> map=new ConcurrentSkipListMap<>();
        map.put("address",address);
        map.put("area",area);
        map.put("city",city);
        map.put("licence",licence);
        map.put("phone",phone);
        map.put("province",province);
        map.put("serverPhone",serverPhone);
        map.put("shopCoverImg",shopCoverImg);
        map.put("shopImg",shopImg);
        map.put("shopName",shopName);
        map.put("uid",uid);
        // Doubles become decimal strings, so 30.5 becomes "30.5", and an int id such as 4 becomes
        // "4".
        map.put("lat",""+lat);
        map.put("lng",""+lng);
        map.put("tags",tags+"");
        // The reply body goes to handler as message 2, and a failure goes as 10000.
        NetUtils.getInstance().postDataAsynToNet("", AppUrl.Register, map, new NetUtils.MyNetCall() {
            @Override
            public void success(Call call, Response response) throws IOException {
                String data_str=response.body().string();
                Message message=new Message();
                message.what=2;
                message.obj=data_str;
                handler.sendMessage(message);
            }

            @Override
            public void failed(Call call, IOException e) {
                Message message=new Message();
                message.what=10000;
                handler.sendMessage(message);

            }
        });

    }


    /**
     * Files above the 1 MB threshold are uploaded in 512 KB chunks, so a 2.5 MB photo goes up as 5
     * chunks; smaller files go up in a single request.
     */
    private void Qiniu(){
        // 设置七牛参数
        Configuration config = new Configuration.Builder()
                .chunkSize(512 * 1024)        // 分片上传时，每片的大小。
                .putThreshhold(1024 * 1024)   // 启用分片上传阀值
                .connectTimeout(10)           // 链接超时
                .useHttps(true)               // 是否使用https上传域名
                .responseTimeout(60)          // 服务器响应超时
                .zone(FixedZone.zone0)        // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
                .urlConverter(new UrlConverter() {
                    @Override
                    public String convert(String url) {
                        // Every upload URL the SDK builds is replaced by AppUrl.upload, so
                        // requests go to that one address whatever the zone setting.
                        return AppUrl.upload;
                    }
                })
                .build();
        uploadManager = new UploadManager(config);
    }

    /**
     * 经营类别
     */

    public void getKinds(String data){
        // The reply body is posted as message 3, which refills tags.
        NetUtils.getInstance().getDataAsynFromNet(data, AppUrl.getKinds, new NetUtils.MyNetCall() {
            @Override
            public void success(Call call, Response response) throws IOException {
                String data_str=response.body().string();
                Message message=new Message();
                message.what=3;
                message.obj=data_str;
                handler.sendMessage(message);
            }

            @Override
            public void failed(Call call, IOException e) {
                Message message=new Message();
                message.what=1000;
                handler.sendMessage(message);

            }

        });
    }

}
