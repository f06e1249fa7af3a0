/*
 * Holds the values that bind a host client to the IX service: an account, a service signature with
 * its timestamp, the service public key and credential, and the host key pair. Values are
 * collected on the nested Builder and copied field by field into the instance, which offers only
 * getters afterwards.
 */
package com.ix.sdk.key;

import com.ix.sdk.key.interfaces.KeyProxy;

public class HostClientBindInfo implements KeyProxy.HostClientBindInfo {
	
	private static final long serialVersionUID = 7991936561932677866L;
	private String account;
	private String signature;
	private long signatureTimeStamp;
	private String hostPublicKey;
	private String ixServicePublicKey;
	private String ixServiceCredential;
	/**
	 * This is the same array the builder received, and neither side copies it, so changes to the
	 * caller's array show through getHostPrivateKey.
	 */
	private byte[] hostPrivateKey;
	
	/**
	 * Takes whatever the builder holds without checking it, so unset strings stay null and the
	 * timestamp stays 0.
	 */
	public HostClientBindInfo(Builder builder) {
		account = builder.account;
		signature = builder.signature;
		signatureTimeStamp = builder.signatureTimeStamp;
		ixServicePublicKey = builder.ixServicePublicKey;
		ixServiceCredential = builder.ixServiceCredential;
		hostPublicKey = builder.hostPublicKey;
		hostPrivateKey = builder.hostPrivateKey;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	@Override
	public long getSignatureTimeStamp() {
		return signatureTimeStamp;
	}

	@Override
	public String getHostPublicKey() {
		return hostPublicKey;
	}

	@Override
	public byte[] getHostPrivateKey() {
		return hostPrivateKey;
	}

	@Override
	public String getIXServicePublicKey() {
		return ixServicePublicKey;
	}

	@Override
	public String getIXServiceCredential() {
		return ixServiceCredential;
	}
	
	public static class Builder {
		private String account;
		private String signature;
		private long signatureTimeStamp;
		private String hostPublicKey;
		private String ixServicePublicKey;
		private String ixServiceCredential;
		private byte[] hostPrivateKey;
		
		public Builder() {}

		public Builder setAccount(String account) {
			this.account = account;
			return this;
		}

		/**
		 * The value is stored in signature and read back by getSignature.
		 */
		public Builder setIXServiceSignature(String signature) {
			this.signature = signature;
			return this;
		}

		public Builder setIXServiceSignatureTimeStamp(long signatureTimeStamp) {
			this.signatureTimeStamp = signatureTimeStamp;
			return this;
		}

		public Builder setIXServicePublicKey(String ixServicePublicKey) {
			this.ixServicePublicKey = ixServicePublicKey;
			return this;
		}

		public Builder setIXServiceCredential(String ixServiceCredential) {
			this.ixServiceCredential = ixServiceCredential;
			return this;
		}

		public Builder setHostPublicKey(String hostPublicKey) {
			this.hostPublicKey = hostPublicKey;
			return this;
		}

		public Builder setHostPrivateKey(byte[] hostPrivateKey) {
			this.hostPrivateKey = hostPrivateKey;
			return this;
		}

		/**
		 * Each call creates a new instance from the current builder state, so one builder can
		 * yield several objects that share the same private key array.
		 */
		public HostClientBindInfo build() {
			return new HostClientBindInfo(this);
		}
	}
}
