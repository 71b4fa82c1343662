/*
 * Reports environment parameters as JSON. onProcess ignores its arguments and builds an
 * ENVParameter, whose constructor fills network data from DeviceCompat's channel and peripheral
 * data from the Camera API. It returns fastjson's serialization of the public fields net and
 * peripheral.
 */
package com.draronex.appcore.diagnosis.biz.get;

import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisController;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.util.Map;

public class GetEnvParameter {
    public static final String onProcess(DiagnosisController dtm, CallAppServiceInput<Map<String, Object>> input){
        ENVParameter parameter = new ENVParameter();
        return parameter.toString();
    }
    /**
     * 设备外设参数类
     */
    public static class PERIPHParameter{
        /**是否有摄像头*/
        public boolean camera;
        /**
         * Scans the cameras for a back-facing one and, if none is found, for a front-facing one.
         * camera is true when either exists; for example, a device with only a front camera gets
         * true from the second loop.
         */
        public PERIPHParameter(){
            boolean hasBack = false;
            int numberOfCameras = Camera.getNumberOfCameras();
            // One CameraInfo is reused, and getCameraInfo overwrites it for each index.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for(int i=0;i<numberOfCameras;i++){
                Camera.getCameraInfo(i,cameraInfo);
                if(cameraInfo.facing== Camera.CameraInfo.CAMERA_FACING_BACK){
                    hasBack = true;
                    break;
                }
            }
            if(!hasBack){
                numberOfCameras = Camera.getNumberOfCameras();
                cameraInfo = new Camera.CameraInfo();
                for(int i=0;i<numberOfCameras;i++){
                    Camera.getCameraInfo(i,cameraInfo);
                    if(Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing){
                        hasBack = true;
                        break;
                    }
                }
            }
            camera = hasBack;
        }
    }
    /**
     * 网络参数类
     */
    public static class NETParameter{
        /**
         * 数据云接入域名
         */
        public String domain;
        /**
         * 数据云接入区域名称
         */
        public String region;
        /**
         * Both fields come from the channel, and getChannel is called once for each field.
         */
        public NETParameter(){
            domain = DeviceCompat.getChannel().host;
            region = DeviceCompat.getChannel().name;
        }
    }
    /**
     * 环境参数类
     */
    public static class ENVParameter {
        /**
         * 网络状态
         */
        public NETParameter net;
        /**
         * 外设状态
         */
        public PERIPHParameter peripheral;
        public ENVParameter(){
            this.net = new NETParameter();
            this.peripheral = new PERIPHParameter();
        }
        /**
         * Output has the shape {"net":{"domain":..,"region":..},"peripheral":{"camera":..}}, built
         * from the public fields.
         */
        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }
    }
}
