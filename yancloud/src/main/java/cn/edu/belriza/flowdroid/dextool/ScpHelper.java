/*
 * Moves files to and from a remote host over SFTP with JSch and uploads them over HTTP as
 * multipart form posts. Each SFTP operation builds a fresh session and channel from a ScpDetail in
 * getChannel, does one transfer or listing, and then quits the channel and disconnects the
 * session. Uploads first create the remote directory part of dst, taken by getDirPath. The HTTP
 * path fetches an auth token, then an upload link, and then posts the file through postFile.
 */
package cn.edu.belriza.flowdroid.dextool;

import cn.edu.belriza.flowdroid.cmd.GlobalConf;

import com.google.iasgson.Gson;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;

public class ScpHelper {
    /**
     * Prints transfer progress in steps of roughly ten percent; the same monitor is used for
     * uploads and downloads.
     */
    public static class UploadMonitor implements SftpProgressMonitor {
        double totalLength=0;
        long uploaded=0;
        double toPrint=10;

        UploadMonitor() {}

        @Override
        public boolean count(long count) {
            uploaded+=count;
            // With max=2,000,000, totalLength is 20000; after 210,000 bytes the ratio is 10.5, so
            // ", 10.50%" prints and the next threshold becomes 20. Only one figure prints per
            // call, even if a chunk crosses several thresholds.
            if(uploaded/totalLength>toPrint) {
                System.out.print(", "+String.format("%.2f",uploaded/totalLength)+"%");
                toPrint+=10;
            }
            return true;
        }

        @Override
        public void end() {
            System.out.println(". File Transfer done!");
        }

        @Override
        public void init(int op, String src, String dest, long max) {
            // one hundredth of the size, so uploaded/totalLength is a percentage
            totalLength=max/100;
            System.out.print("Size:"+max/1024+"kb, 0%");
        }
    }

    /**
     * Connection and transfer settings for one operation; port is parsed as an int in getChannel,
     * and timeout goes to the session.
     */
    public static class ScpDetail{
        public String host;
        public String userName;
        public String password;
        public String port;
        public String src;
        public String dst;
        public int timeout;
    }
    /**
     * Fills in the fixed host and account; timeout stays 0 because it is not set.
     */
    public static ScpDetail getDefault(String src,String dst){
        ScpDetail detail=new ScpDetail();
        detail.userName="transfer_user";
        detail.host="files.example";
        detail.password=GlobalConf.conf.password;
        detail.port="22";
        detail.src=src;
        detail.dst=dst;
        return detail;
    }

    public static ScpDetail toApkAndDex(String apkOrDex,String pkgName,String version){
        ScpDetail detail=new ScpDetail();
        detail.host="files.example";
        detail.userName="transfer_user";
        detail.password=GlobalConf.conf.password;
        detail.port="22";

        detail.src=apkOrDex;
        // An APK gets a full file path, for example pkg "a.b" and version "1.0" give
        // ".../apkAndDex/a.b/1.0/a.b_1.0_<seconds>.apk", with seconds since the epoch keeping
        // uploads distinct.
        if(apkOrDex.endsWith(".apk")){
            detail.dst=
                    "/home/transfer_user/apkAndDex/"+
                            pkgName+"/"+
                            version+"/"+
                            pkgName+
                            "_"+
                            version+
                            "_"+
                            System.currentTimeMillis()/1000+".apk";
        }
        else{
            // Any other file gets a dst ending in '/', so getDirPath returns it whole and
            // mkTargetDir creates exactly that directory.
            detail.dst="/home/transfer_user/apkAndDex/"+
                    pkgName+"/"+
                    version+"/";
        }
        return detail;

    }

    /**
     * The target directory is made before the transfer. SftpException is only printed, so the
     * channel and session are still closed after a failed put.
     */
    public static void put(ScpDetail detail){
        System.out.println("[ScpHelper] put: "+detail.src+" --> "+detail.host+":"+detail.dst);
        ChannelSftp chSftp=getChannel(detail);
        if(chSftp==null) // getChannel has printed the library's error
            return;
        SftpProgressMonitor monitor=new UploadMonitor();
        mkTargetDir(chSftp,detail.dst);
        try {
            chSftp.put(detail.src,detail.dst,monitor,ChannelSftp.OVERWRITE);
        } catch (SftpException e) {
            e.printStackTrace();
        }
        chSftp.quit();
        disconnect(chSftp);
    }
    public static void get(ScpDetail detail){
        System.out.println("[ScpHelper] get:"+detail.host+":"+detail.src+" --> "+detail.dst);
        ChannelSftp chSftp=getChannel(detail);
        if(chSftp==null) // getChannel has printed the library's error
            return;
        SftpProgressMonitor monitor=new UploadMonitor();
        try {
            // No local directory is created for a download; dst must already be a usable local
            // path.
            chSftp.get(detail.src,detail.dst,monitor,ChannelSftp.OVERWRITE);
        } catch (SftpException e) {
            e.printStackTrace();
        }
        chSftp.quit();
        disconnect(chSftp);
    }

    /**
     * True only for an existing directory; an existing plain file gives false. A "no such file"
     * error means false, and any other error is rethrown as IllegalStateException.
     */
    public static boolean isDirExist(ChannelSftp sftp, String directory) {
        try{
            SftpATTRS sftpATTRS = sftp.lstat(directory);
            return sftpATTRS.isDir();
        } catch (Exception e) {
            if (e.getMessage().toLowerCase().equals("no such file")) {
                return false;
            } else{
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }
    }
    private static void mkTargetDir(ChannelSftp sftp,String dst){
        try{
            String dir=getDirPath(dst);
            System.out.println("ScpHelper: dir:"+dir);
            // createDir leaves the channel in the new directory; a relative dst is meant from the start one
            String cwd=sftp.pwd();
            createDir(sftp,dir);
            sftp.cd(cwd);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns dst up to and including its last '/': "/home/u/a/b.apk" gives "/home/u/a/", "a/b/"
     * stays "a/b/", and a name with no slash gives "/".
     */
    static String getDirPath(String dst){
        String dir="/";
        for(int i=dst.length()-1;i>=0;i--){
            if(dst.charAt(i)=='/'){
                dir=dst.substring(0,i+1);
                break;
            }
        }
        return dir;
    }

    /**
     * Lists only the directory part of path; the last component is ignored. The finally block
     * closes the channel and session whether ls succeeds or not.
     */
    public static Vector<ChannelSftp.LsEntry> lsDir(ScpDetail detail,String path){
        ChannelSftp sftp=getChannel(detail);
        try {
            return sftp.ls(getDirPath(path));
        } catch (SftpException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } finally {
            sftp.quit();
            disconnect(sftp);
        }
    }

    
    private static void createDir(ChannelSftp sftp,String createpath) {
        try {
            if (isDirExist(sftp, createpath)) {
                return;
            } 
            // Walks the components from the root, building absolute prefixes, so "a/b/" is handled
            // as "/a/b/". Each prefix is made if missing and then entered. An SftpException turns
            // into IllegalStateException naming the path.
            String pathArry[] = createpath.split("/");
            StringBuffer filePath = new StringBuffer("/");
            for (String path : pathArry) {
                if (path.equals("")) {
                    continue;
                }
                filePath.append(path+"/");
                if (isDirExist(sftp, filePath.toString())) {
                    sftp.cd(filePath.toString());
                } else {
                    // 建立目录
                    sftp.mkdir(filePath.toString());
                    // 进入并设置为当前目录
                    sftp.cd(filePath.toString());
                }
            }
        } catch (SftpException e) {
            throw new IllegalStateException("创建路径错误："+createpath);
        }
    }

    
    // quitting the channel leaves its session, and the session's thread, running
    private static void disconnect(ChannelSftp chSftp){
        try {
            chSftp.getSession().disconnect();
        } catch (JSchException e) {
            e.printStackTrace();
        }
    }

    private static ChannelSftp getChannel(ScpDetail detail){
        try {
            // A non-numeric port throws here, and like every connection failure it ends in a
            // printed trace and a null result.
            int port=Integer.valueOf(detail.port);
            JSch jsch = new JSch();
            jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
            Session session = jsch.getSession(detail.userName, detail.host, port);
            System.out.println("Session created.");
            session.setPassword(detail.password);
            Properties config = new Properties();
            // With strict checking, the host key must already be in ~/.ssh/known_hosts, or connect
            // fails.
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            session.setTimeout(detail.timeout);
            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp chSftp = (ChannelSftp) channel;

            return chSftp;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves a path whose last component is a regex to the one matching remote file. It returns
     * dir plus name when exactly one name matches, and null when none or several do.
     */
    public static String getFileFromRegx(String path) {
        String dir=ScpHelper.getDirPath(path);
        String regx=path.replaceAll(".*/","");
        // lsDir uses only the connection fields of this detail; the src and dst given here play no
        // part.
        Vector<ChannelSftp.LsEntry> files= ScpHelper.lsDir(ScpHelper.getDefault("null.zip","/"), dir);
        List<String> filtedFile=new ArrayList<>();
        for(ChannelSftp.LsEntry file:files){
            if(file.getFilename().matches(regx)){
                filtedFile.add(file.getFilename());
            }
        }
        // The sort only orders the names printed when several match.
        Collections.sort(filtedFile, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        String ret=null;
        switch(filtedFile.size()){
            case 0 :
                System.out.println("Empty file, Regx:"+regx+" serverPath:"+path);
                break;
            case 1 :
                ret=dir+filtedFile.get(0);
                System.out.println("ServerFile:"+ret);
                break;
            default:
                System.out.println("Multiple Zip File Matced, Regx:"+regx+" serverPath:"+path);
                for(String file:filtedFile){
                    System.out.println(file);
                }
                break;
        }
        return ret;
    }

     /**
      * Gson fills the token field from the JSON key of the same name in the auth response.
      */
     static class Token{
        String token;
    }

    /**
     * Posts the credentials to get a token, sends it as an "Authorization: Token" header when
     * asking for an upload link, then posts detail.src to that link with detail.dst as the target
     * path.
     */
    public static void putToSeafile(ScpHelper.ScpDetail detail){
        String tokenStr=postUrl("http://files.example/api2/auth-token/","username=user@files.example&password=<PASSWORD>",null);
        Token token=new Gson().fromJson(tokenStr,Token.class);
        Map<String,String> header=new HashMap<>();
        header.put("Authorization","Token "+token.token);
        header.put("Accept","*/*");

        String result=getUrl("http://files.example/api2/repos/<REPO_ID>/update-link/?p=测试",header);
        // The link comes back as a quoted JSON string with a trailing newline from getUrl, and
        // both are removed to leave a bare URL.
        result=result.replaceAll("\"","").replace("\n","");
        System.out.println(result);

        System.out.println("SrcFile:"+detail.src);

        postFile(result,detail.src,detail.dst,header);

    }

    /**
     * Reads the body line by line, adding "\n" after each line, so any non-empty result ends in a
     * newline. It returns null on any error, including an error status, where getInputStream
     * throws.
     */
    public static String getUrl(String urlStr,Map<String,String> header){
        try {
            URL url=new URL(urlStr);
            HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();
            httpURLConnection.setRequestMethod("GET");

            if(header!=null)
                for(String key:header.keySet())
                    httpURLConnection.setRequestProperty(key,header.get(key));

            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);

            StringBuilder sb=new StringBuilder();
            Scanner sc=new Scanner(httpURLConnection.getInputStream());
            while(sc.hasNextLine())
                sb.append(sc.nextLine()).append("\n");
            sc.close();

            return sb.toString();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Writes args as the raw request body, then reads the response the same way getUrl does; it
     * returns null on any error.
     */
    public static String postUrl(String urlStr,String args,Map<String,String> header){
        try {
            URL url=new URL(urlStr);
            HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();
            httpURLConnection.setRequestMethod("POST");

            if(header!=null)
            for(String key:header.keySet())
                httpURLConnection.setRequestProperty(key,header.get(key));

            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            PrintWriter printWriter=new PrintWriter(httpURLConnection.getOutputStream());
            printWriter.write(args);
            printWriter.flush();

            StringBuilder sb=new StringBuilder();
            Scanner sc=new Scanner(httpURLConnection.getInputStream());
            while(sc.hasNextLine())
                sb.append(sc.nextLine()).append("\n");
            sc.close();

            return sb.toString();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a two-part multipart body: "parent_dir" holds the directory of dst and "file" holds
     * the file's bytes. It returns the first response line, or "failed" plus the error message.
     */
    public static String postFile(String urlStr, String fileStr, String dst, Map<String,String> header) {
        File file=new File(fileStr);
        String dstDir=getDirPath(dst);
        // dst "/apps/x.apk" sends parent_dir "/apps/" and filename "x.apk"; dst "/apps/" leaves
        // the name empty, so the local file name is used.
        String fileName=dst.replaceAll(".*/","");
        if(fileName.length()==0)
            fileName=file.getName();

        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "---------------------------7d121122";
        try {
            URL url = new URL(urlStr);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url
                    .openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);


            // These headers are set after Content-Type, so a caller's Content-Type would replace
            // the multipart one.
            if(header!=null)
            for(String key:header.keySet())
                httpURLConnection.setRequestProperty(key,header.get(key));

            StringBuilder head=new StringBuilder();
            head.append(twoHyphens).append(boundary).append(end);
            head.append("Content-Disposition: form-data; name=\"parent_dir\"").append(end);
            head.append(end);
            head.append(dstDir).append(end);
            head.append(twoHyphens).append(boundary).append(end);

            head.append("Content-Disposition: form-data; name=\"file\"; "
                    + "filename=\"" + fileName + "\"")
                    .append(end);
            head.append("Content-Type: application/octet-stream").append(end);
            head.append(end);


            String tail=end+
                    twoHyphens + boundary + twoHyphens + end +
                    end;
            // The computed length is only printed; it is never set on the connection.
            long length=file.length()+head.length()+tail.length();
            System.out.println("Head:"+head);
            System.out.println("Length:"+length);

            DataOutputStream dos = new DataOutputStream(
                    httpURLConnection.getOutputStream());
            // The head is encoded as UTF-8 and the file bytes are sent unchanged, followed by the
            // closing boundary "--" + boundary + "--".
            dos.write(head.toString().getBytes("utf-8"));
            FileInputStream fis = new FileInputStream(fileStr);
            byte[] buffer = new byte[8192]; // 8k
            int count = 0;
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            fis.close();
            System.out.println("file send to server............");

            dos.writeBytes(tail);
            dos.flush();

            InputStream is = httpURLConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String result = br.readLine();
            System.out.println(result);
            dos.close();
            is.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "failed"+e.getMessage();
        }
    }

}
