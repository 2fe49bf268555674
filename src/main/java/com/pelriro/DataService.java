package com.pelriro;

/**
 * One download under way: the file's name as it is downloaded and its DownloadManager id.
 */
public class DataService {

    private String nombreZip = "";
    private long referenciaRevista = -1L;

    public String getNombreZip() {
        return nombreZip;
    }

    public void setNombreZip(String nombreZip) {
        this.nombreZip = nombreZip;
    }

    public long getReferenciaRevista() {
        return referenciaRevista;
    }

    public void setReferenciaRevista(long referenciaRevista) {
        this.referenciaRevista = referenciaRevista;
    }

    /**
     * Folder under files/ where the issue is saved and unpacked: "Dir_" and the name without its
     * extension.
     */
    public String getCarpeta() {
        return "Dir_" + Utils.obtenerFileName(nombreZip);
    }
}
